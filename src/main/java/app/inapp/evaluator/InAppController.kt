package app.inapp.evaluator

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.widget.RelativeLayout
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.d_2
import common.SuccessResult
import configmeta.NonIntrusiveConfigMeta
import configmeta.StandardConfigMeta
import model.CampaignPayload
import model.NonIntrusivePayload

/**
 * One instance's in-app module: it follows the activity on show, syncs the campaign meta and
 * then hands the triggered campaigns to the trigger engine, and shows campaigns through its
 * view handler.
 */
internal class InAppController(context: Context, private val sdkInstance: SdkInstance) {
    private val appContext = context.applicationContext
    val triggeredInAppHandler = TriggeredInAppHandler(appContext, sdkInstance)
    private val viewHandler = InAppViewHandler(sdkInstance)

    fun M1(): InAppViewHandler = viewHandler

    /** Follows the activity on show, and starts the trigger handling. */
    fun start() {
        (appContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = d_2.a.setCurrentActivity(activity.javaClass.name)
            override fun onActivityPaused(activity: Activity) = d_2.a.setCurrentActivity(null)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        triggeredInAppHandler.onSdkInitialised2()
    }

    /** Syncs the campaign meta; once synced, the triggered campaigns go to the trigger engine. */
    fun syncMeta(context: Context) {
        if (InAppModuleProvider.repository(sdkInstance).syncMeta(context) is SuccessResult) {
            triggeredInAppHandler.onMetaSyncCompleted2()
            triggeredInAppHandler.processPendingCampaignsIfAny2()
        }
    }

    /** Shows the test campaign of the test session. */
    fun showTestInApp(context: Context) {
        val campaignId = InAppModuleProvider.repository(sdkInstance).testInAppSession()?.campaignId ?: return
        val result = InAppModuleProvider.repository(sdkInstance).fetchTestCampaign(context, campaignId)
        if (result is SuccessResult) viewHandler.show(context, result.data as CampaignPayload)
    }
}

/**
 * Stand-in for the in-app renderer, which draws HTML and native campaigns and is not part of this
 * code: it records each campaign shown (its count and time, and a nudge's place on the screen)
 * and takes a dismissed one's view away.
 */
internal class InAppViewHandler(private val sdkInstance: SdkInstance) {
    val shown = mutableListOf<CampaignPayload>()

    fun show(context: Context, payload: CampaignPayload) {
        shown.add(payload)
        InAppModuleProvider.repository(sdkInstance).updateCampaignShown(payload.campaignId())
        val activity = d_2.a.N()
        val position = (payload as? NonIntrusivePayload)?.position()
        if (activity != null && position != null) d_2.a.addNudge(activity, position)
        inapp.test.TestInAppEventHelper.trackInAppShown(sdkInstance, payload.campaignId())
    }

    /** Dismisses a campaign: its view leaves the container, and a nudge frees its place. */
    fun B0(context: Context, configMeta: StandardConfigMeta, container: RelativeLayout) {
        container.findViewById<android.view.View>(configMeta.containerId)?.let { container.removeView(it) }
        val activity = d_2.a.N()
        val position = (configMeta as? NonIntrusiveConfigMeta)?.position
        if (activity != null && position != null) d_2.a.removeNudge(activity, position)
    }
}
