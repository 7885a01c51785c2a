package evaluation

import payload.CampaignPayload

/**
 * What a module hears from the trigger engine about its triggered campaigns.
 */
interface CampaignEvaluationListener {
    fun onCampaignEvaluationFailed(campaignFailureReason: CampaignFailureReason, campaignIds: Set<String>)

    /** Campaigns whose trigger condition was met, by id, with the event that met it. */
    fun onCampaignEvaluationSuccess(eligibleCampaigns: Map<String, CampaignPayload>)

    fun onCampaignsReceived(campaigns: Map<String, CampaignPayload>)
}

/**
 * Why the trigger engine gave up on campaigns.
 */
enum class CampaignFailureReason {
    SECONDARY_PATH_TIME_EXPIRED
}

/**
 * A campaign handed to the trigger engine: its trigger condition and how long after the
 * triggering event it may show (ms).
 */
class CampaignSyncData(val campaignId: String, val trigger: org.json.JSONObject, val delayMillis: Long)
