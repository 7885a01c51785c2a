package user

import com.moengage.inapp.internal.InAppDisplayState

/**
 * Whether the user is on the app: an activity of it is on show.
 */
object UserStatusUtils {
    fun isUserNotOnApp(): Boolean = InAppDisplayState.instance.getCurrentActivity() == null
}
