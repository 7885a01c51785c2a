package model

/**
 * Where a nudge sits on the screen.
 */
enum class InAppPosition {
    TOP, BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT, ANY
}
