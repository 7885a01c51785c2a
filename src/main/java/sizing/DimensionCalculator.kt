package sizing

import geometry.Dimension

/**
 * Sizes of a video widget: its campaign's width, or the whole screen's.
 */
object DimensionCalculator {
    /** The width of the campaign's container (the screen's when the container has none yet). */
    fun baseDimension(parentWidth: Int, screenSize: Dimension): Dimension =
        Dimension(if (parentWidth > 0) parentWidth else screenSize.width, 0)

    fun fullscreenDimension(parentSize: Dimension, screenSize: Dimension): Dimension =
        Dimension(screenSize.width, screenSize.height)
}
