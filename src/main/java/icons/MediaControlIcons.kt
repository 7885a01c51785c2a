package icons

import com.obrarel.ekyc110.R

/**
 * The video controls' icons (drawable resources).
 */
object MediaControlIcons {
    val play = R.drawable.video_play
    val pause = R.drawable.video_pause
    val mute = R.drawable.video_mute
    val unmute = R.drawable.video_unmute
}
