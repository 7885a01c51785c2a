package app.inapp.evaluator

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.InAppDisplayState
import common.SuccessResult
import model.CampaignPayload

/**
 * One instance's in-app module: it follows the activity on show, syncs the campaign meta and
 * then hands the triggered campaigns to the trigger engine, and shows campaigns through its
 * view handler.
 */
internal class InAppController(context: Context, private val sdkInstance: SdkInstance) {
    private val appContext = context.applicationContext
    val triggeredInAppHandler = TriggeredInAppHandler(appContext, sdkInstance)
    val viewHandler = InAppViewHandler(sdkInstance)

    /** Follows the activity on show, and starts the trigger handling. */
    fun start() {
        (appContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = InAppDisplayState.instance.setCurrentActivity(activity.javaClass.name)
            override fun onActivityPaused(activity: Activity) = InAppDisplayState.instance.setCurrentActivity(null)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        triggeredInAppHandler.onSdkInitialised()
    }

    /** Syncs the campaign meta; once synced, the triggered campaigns go to the trigger engine. */
    fun syncMeta(context: Context) {
        if (InAppModuleProvider.repository(sdkInstance).syncMeta(context) is SuccessResult) {
            triggeredInAppHandler.onMetaSyncCompleted()
            triggeredInAppHandler.processPendingCampaignsIfAny()
        }
    }

    /** Shows the test campaign of the test session. */
    fun showTestInApp(context: Context) {
        val campaignId = InAppModuleProvider.repository(sdkInstance).testInAppSession()?.campaignId ?: return
        val result = InAppModuleProvider.repository(sdkInstance).fetchTestCampaign(context, campaignId)
        if (result is SuccessResult) viewHandler.show(context, result.data as CampaignPayload)
    }
}
