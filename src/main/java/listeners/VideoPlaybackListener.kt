package listeners

/**
 * Hears a video start and pause.
 */
interface VideoPlaybackListener {
    fun onStart()

    fun onPause()
}
