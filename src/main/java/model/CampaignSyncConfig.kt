package model

import campaign.Campaign

/**
 * What the campaign meta sync answers: the live campaigns, how often to sync again (s, -1 when
 * not given) and the least time between two in-apps (s).
 */
class CampaignSyncConfig(val campaigns: List<Campaign>, val syncInterval: Long, val minDelayBetweenInApps: Long)
