package global

import android.os.Handler
import android.os.Looper

/**
 * Resources shared by every instance.
 */
object GlobalResources {

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun getMainThreadHandler(): Handler = handler
}
