package enums

/**
 * The controls of a video widget.
 */
enum class ControlType {
    PLAY, PAUSE, MUTE, UNMUTE
}
