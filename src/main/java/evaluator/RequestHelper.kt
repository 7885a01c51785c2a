package evaluator

import android.content.Context
import app.core.SdkInitializer
import com.moengage.core.internal.model.SdkInstance
import evaluation.CampaignEvaluationListener
import evaluation.CampaignSyncData
import json.CampaignPath
import org.json.JSONObject
import payload.CampaignPayload
import trigger.model.CampaignPathInfo
import trigger.model.ModuleType
import utils.CampaignPriorityHelper
import java.util.concurrent.ConcurrentHashMap

/**
 * The front of the trigger engine: modules hand it their triggered campaigns (kept in the trigger
 * store), register to hear about them, and pass it the events that may trigger them. A campaign
 * is triggered by an event whose name is its trigger's "event_name".
 */
class RequestHelper {
    private val listeners = ConcurrentHashMap<String, CampaignEvaluationListener>()

    fun registerCampaignListener(sdkInstance: SdkInstance, module: ModuleType, listener: CampaignEvaluationListener) {
        listeners[key(sdkInstance, module)] = listener
    }

    /** Keeps the campaigns of the module, replacing the trigger of those kept before. */
    fun syncTriggerCampaigns(context: Context, sdkInstance: SdkInstance, module: ModuleType, campaigns: List<CampaignSyncData>) {
        val repository = SdkInitializer.getTriggerRepository(sdkInstance.instanceMeta.instanceId) ?: return
        val now = CampaignPriorityHelper.currentTime()
        campaigns.forEach {
            repository.saveCampaignForModule(
                CampaignPathInfo(module, it.campaignId, now, CampaignPath(it.trigger), 0, it.delayMillis, null)
            )
        }
    }

    /** Checks the module's campaigns in the trigger store; this engine keeps no other state to bring up to date. */
    fun processModuleSync(context: Context, sdkInstance: SdkInstance, module: ModuleType) {
        val repository = SdkInitializer.getTriggerRepository(sdkInstance.instanceMeta.instanceId) ?: return
        sdkInstance.logger.log { "TriggerEvaluator processModuleSync() : ${repository.getActiveCampaignsPathInfo(module).size} campaigns of $module" }
    }

    /** Tells the module's listener which of its campaigns the event triggers. */
    fun showTriggeredInApp(context: Context, sdkInstance: SdkInstance, module: ModuleType, event: CampaignPayload) {
        val repository = SdkInitializer.getTriggerRepository(sdkInstance.instanceMeta.instanceId) ?: return
        val listener = listeners[key(sdkInstance, module)] ?: return
        val triggered = repository.getActiveCampaignsPathInfo(module)
            .filter { it.path.jsonObject.optString("event_name") == event.eventName() }
            .associate { it.campaignId to event }
        if (triggered.isNotEmpty()) {
            listener.onCampaignEvaluationSuccess(triggered)
        }
    }

    /** Forgets the module's campaigns. */
    fun deleteData(context: Context, sdkInstance: SdkInstance, module: ModuleType) {
        SdkInitializer.getTriggerRepository(sdkInstance.instanceMeta.instanceId)?.deleteCampaigns(module)
    }

    /** The trigger path of the module's campaign, as the trigger store keeps it. */
    fun getCampaignPath(context: Context, sdkInstance: SdkInstance, module: ModuleType, campaignId: String?): JSONObject? =
        SdkInitializer.getTriggerRepository(sdkInstance.instanceMeta.instanceId)?.getActiveCampaignsPathInfo(module)
            ?.firstOrNull { it.campaignId == campaignId }?.path?.jsonObject

    private fun key(sdkInstance: SdkInstance, module: ModuleType) = "${sdkInstance.instanceMeta.instanceId}/$module"

    companion object {
        @JvmField
        val instance = RequestHelper()

        fun getCampaignPath(context: Context, sdkInstance: SdkInstance, module: ModuleType, campaignId: String?): JSONObject? =
            instance.getCampaignPath(context, sdkInstance, module, campaignId)
    }
}
