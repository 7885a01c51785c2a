/*
 * The CAMPAIGNS store the trigger module depends on, keyed by campaign id and grouped by module;
 * LocalRepositoryImpl backs it with the instance's database.
 */
package trigger.storage

import trigger.entity.CampaignEntity
import trigger.model.ModuleType

/**
 * The trigger module's stored campaigns.
 */
internal interface LocalRepository {

    fun getActiveCampaigns(module: ModuleType): List<CampaignEntity>

    fun campaignExists(campaignId: String): Boolean

    fun updateCampaign(campaignEntity: CampaignEntity): Int

    fun addCampaign(campaignEntity: CampaignEntity): Long

    fun deleteCampaigns(module: ModuleType): Int
}
