/*
 * Stand-in for the in-app renderer, which draws HTML and native campaigns and is not part of this
 * code: it records each campaign shown (its count and time, and a nudge's place on the screen)
 * and takes a dismissed one's view away.
 */
package app.inapp.evaluator

import android.content.Context
import android.widget.RelativeLayout
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.InAppDisplayState
import configmeta.NonIntrusiveConfigMeta
import configmeta.StandardConfigMeta
import model.CampaignPayload
import model.NonIntrusivePayload

internal class InAppViewHandler(private val sdkInstance: SdkInstance) {
    val shown = mutableListOf<CampaignPayload>()

    fun show(context: Context, payload: CampaignPayload) {
        shown.add(payload)
        InAppModuleProvider.repository(sdkInstance).updateCampaignShown(payload.campaignId())
        val activity = InAppDisplayState.instance.getCurrentActivity()
        val position = (payload as? NonIntrusivePayload)?.position()
        if (activity != null && position != null) InAppDisplayState.instance.addNudge(activity, position)
        inapp.test.TestInAppEventHelper.trackInAppShown(sdkInstance, payload.campaignId())
    }

    /** Dismisses a campaign: its view leaves the container, and a nudge frees its place. */
    fun dismiss(context: Context, configMeta: StandardConfigMeta, container: RelativeLayout) {
        container.findViewById<android.view.View>(configMeta.containerId)?.let { container.removeView(it) }
        val activity = InAppDisplayState.instance.getCurrentActivity()
        val position = (configMeta as? NonIntrusiveConfigMeta)?.position
        if (activity != null && position != null) InAppDisplayState.instance.removeNudge(activity, position)
    }
}
