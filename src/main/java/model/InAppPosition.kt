package model

/**
 * Where a nudge sits on the screen.
 */
enum class InAppPosition {
    TOP, BOTTOM
}
