package user

import com.moengage.inapp.internal.d_2

/**
 * Whether the user is on the app: an activity of it is on show.
 */
object UserStatusUtils {
    fun isUserNotOnApp(): Boolean = d_2.a.N() == null
}
