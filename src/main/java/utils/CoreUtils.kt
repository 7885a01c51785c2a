package utils

import android.os.Handler
import android.os.Looper

/**
 * Thread helpers of the core.
 */
object CoreUtils {

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun runOnMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
