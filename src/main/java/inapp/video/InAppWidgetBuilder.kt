package inapp.video

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import customview.VideoView
import enums.DisplaySize
import enums.Orientation
import geometry.Dimension
import models.WidgetBuilderMeta

/**
 * Base of the builders of a native campaign's widgets.
 */
abstract class InAppWidgetBuilder(val widgetBuilderMeta: WidgetBuilderMeta) {

    /** The orientation the widget is built for: the screen's. */
    var widgetOrientation: Orientation = orientationOf(widgetBuilderMeta.context.resources.configuration.orientation)
        private set

    val displaySize: DisplaySize
        get() = widgetBuilderMeta.displaySize

    abstract fun createView(parentOrientation: Orientation, primaryContainerLayout: RelativeLayout, toExclude: Dimension): View

    fun getScreenSize(): Dimension {
        val metrics = widgetBuilderMeta.context.resources.displayMetrics
        return Dimension(metrics.widthPixels, metrics.heightPixels)
    }

    fun updateOrientation(orientation: Orientation) {
        widgetOrientation = orientation
    }

    /** An icon in the given corner of its frame. */
    fun imageView(gravity: Int, icon: Int): ImageView {
        val imageView = ImageView(widgetBuilderMeta.context)
        imageView.setImageResource(icon)
        imageView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, gravity)
        return imageView
    }

    fun setLayoutVisibility(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** A muted video offers the unmute button, one with sound the mute button. */
    fun updateMuteIcons(isMuted: Boolean, unmuteButton: ImageView, muteButton: ImageView) {
        setLayoutVisibility(unmuteButton, isMuted)
        setLayoutVisibility(muteButton, !isMuted)
    }

    /**
     * Fits the campaign's container to the video: a fullscreen video's container takes the whole
     * screen, a minimised one's wraps it.
     */
    fun attachVideo(
        primaryContainerLayout: RelativeLayout,
        builderLayout: FrameLayout,
        videoDimension: Dimension,
        displaySize: DisplaySize,
        controller: FrameLayout,
        videoView: VideoView
    ) {
        val size = if (displaySize == DisplaySize.FULLSCREEN) ViewGroup.LayoutParams.MATCH_PARENT
        else ViewGroup.LayoutParams.WRAP_CONTENT
        primaryContainerLayout.layoutParams = (primaryContainerLayout.layoutParams
            ?: ViewGroup.LayoutParams(size, size)).apply {
            width = size
            height = size
        }
    }

    private fun orientationOf(configuration: Int): Orientation =
        if (configuration == Configuration.ORIENTATION_LANDSCAPE) Orientation.LANDSCAPE else Orientation.PORTRAIT
}
