package customview

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import listeners.VideoPlaybackListener

/**
 * A VideoView that starts muted, tells its listener when it starts and pauses, and logs when
 * the video is ready and done.
 */
class VideoView(private val sdkInstance: SdkInstance, context: Context) : android.widget.VideoView(context) {
    private var playbackListener: VideoPlaybackListener? = null

    var isMuted = true
        private set

    fun setMute(mute: Boolean) {
        isMuted = mute
    }

    fun setVideoPlaybackListener(listener: VideoPlaybackListener) {
        playbackListener = listener
    }

    override fun start() {
        super.start()
        playbackListener?.onStart()
    }

    override fun pause() {
        super.pause()
        playbackListener?.onPause()
    }

    fun onVideoReady() {
        sdkInstance.logger.log { "InApp_VideoView onVideoReady() : duration=$duration" }
    }

    fun onVideoCompleted() {
        sdkInstance.logger.log { "InApp_VideoView onVideoCompleted() : " }
    }
}
