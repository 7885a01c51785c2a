package enums

/**
 * A screen orientation: one a campaign supports, or a widget's.
 */
enum class Orientation {
    PORTRAIT, LANDSCAPE
}
