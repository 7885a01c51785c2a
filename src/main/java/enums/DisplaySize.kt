package enums

/**
 * How big a video widget shows: across the whole screen, or in its campaign's width.
 */
enum class DisplaySize {
    FULLSCREEN, MINIMISED
}
