package trigger.model

import json.CampaignPath

/**
 * A trigger campaign with its parsed path, as TriggerRepositoryImpl reads and saves it.
 */
data class CampaignPathInfo(
    val module: ModuleType,
    val campaignId: String,
    val lastSyncTime: Long,
    val path: CampaignPath,
    val lastCampaignTime: Long,
    val syncInterval: Long,
    val lastEventId: String?
)
