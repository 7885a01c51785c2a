package trigger.entity

import trigger.model.ModuleType

/**
 * A stored trigger campaign; its path is the JSON text TriggerPathUtils reads.
 */
class CampaignEntity(
    val module: ModuleType,
    val campaignId: String,
    val path: String,
    val lastCampaignTime: Long,
    val lastSyncTime: Long,
    val syncInterval: Long,
    val lastEventId: String?
)
