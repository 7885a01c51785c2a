package tracking

import android.app.Activity
import app.core.InstanceRegistry
import app.core.MoECoreEvaluator
import com.moengage.core.internal.model.SdkInstance
import helper.CoreHelper
import properties.EventProperties

/**
 * Tracks each screen the user opens, unless the remote config opts it out.
 */
class TrackingHandler(private val sdkInstance: SdkInstance) {

    fun onActivityStart(activity: Activity) {
        // An instance replaced by initialising its app id again no longer tracks.
        if (InstanceRegistry.getAllInstances()[sdkInstance.instanceMeta.instanceId] !== sdkInstance) return
        val name = activity.javaClass.name
        if (!MoECoreEvaluator().isScreenNotOptedOut(name, sdkInstance.remoteConfig.optedOutScreens)) return
        val context = activity.applicationContext
        sdkInstance.taskHandler.post {
            CoreHelper(sdkInstance).trackEvent(
                context, "ACTIVITY_START", EventProperties().addAttribute("activity", name)
            )
        }
    }
}
