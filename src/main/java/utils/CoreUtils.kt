/*
 * Small static helpers the core calls for threads, contexts, device checks and time; each
 * delegates to one Android or SDK call.
 */
package utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.moengage.core.internal.model.SdkInstance
import model.InstanceMeta

/**
 * Thread and context helpers of the core.
 */
object CoreUtils {

    /**
     * Returns false on a thread without a looper, since myLooper is then null.
     */
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun runOnMainThread(block: () -> Unit) {
        // Always posts, even from the main thread, so the block runs after the current message
        // rather than inline.
        Handler(Looper.getMainLooper()).post(block)
    }

    fun getApplicationContext(context: Context): Context = context.applicationContext

    fun getInstanceMeta(sdkInstance: SdkInstance): InstanceMeta = sdkInstance.instanceMeta

    fun hasPushPermission(context: Context): Boolean =
        androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun isWebViewAvailable(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)

    /** Whether an activity of the app is on show: "FOREGROUND", else "BACKGROUND". */
    fun appState(): String = if (com.moengage.inapp.internal.InAppDisplayState.instance.getCurrentActivity() != null) "FOREGROUND" else "BACKGROUND"

    /**
     * Uses Instant's ISO-8601 form, which prints the fraction only when it is nonzero, unlike
     * DateUtils.isoTime.
     */
    fun currentUtcTime(): String = CampaignPriorityHelper.currentTimestamp()

    fun logJsonArray(tag: String, array: org.json.JSONArray) {
        com.moengage.core.internal.logger.Logger.log { "$tag ${array.toString(2)}" }
    }
}
