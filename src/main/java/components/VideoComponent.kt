package components

import enums.ControlType

/**
 * A video widget's content: the video's address and what each control says to accessibility
 * services.
 */
class VideoComponent(val url: String?, val controls: Map<ControlType, Control> = emptyMap()) {
    override fun toString(): String = "VideoComponent(url=$url)"
}

class Control(val contentDescription: String?)
