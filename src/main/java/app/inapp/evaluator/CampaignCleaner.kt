package app.inapp.evaluator

import campaign.InAppCampaignWrapper
import com.moengage.core.internal.model.SdkInstance

/**
 * Handles campaigns that could not be evaluated: they are logged, and shown on a later pass.
 */
internal object CampaignCleaner {
    fun handleUnprocessedCampaigns(campaigns: List<InAppCampaignWrapper>, sdkInstance: SdkInstance) {
        sdkInstance.logger.log(3) {
            "InApp_CampaignCleaner handleUnprocessedCampaigns() : not processed: ${campaigns.map { it.campaignMeta().campaignId() }}"
        }
    }
}
