/*
 * Wraps the trigger LocalRepository, delegating all of its members to it. It adds conversion
 * between stored campaign entities, whose path is a string, and CampaignPathInfo objects with a
 * parsed path. Reading turns each active campaign of a module into path info. Saving serializes
 * the path back and updates or inserts the entity by campaign id. Both catch every failure,
 * logging it and then returning an empty list or doing nothing.
 */
package trigger.repository

import com.moengage.core.internal.model.SdkInstance
import trigger.entity.CampaignEntity
import trigger.model.CampaignPathInfo
import trigger.model.ModuleType
import trigger.storage.LocalRepository
import trigger.utils.TriggerPathUtils

internal class TriggerRepositoryImpl(
    private val sdkInstance: SdkInstance,
    private val localRepository: LocalRepository,
) : LocalRepository by localRepository {

    private val tag = "TriggerEvaluator_2.0.0_TriggerEvaluatorRepository"

    fun getActiveCampaignsPathInfo(module: ModuleType): List<CampaignPathInfo> {
        return try {
            sdkInstance.logger.log { "$tag getActiveCampaignsPathInfo() : module = $module" }
            val activeCampaigns = localRepository.getActiveCampaigns(module)
            val activeCampaignPaths = mutableListOf<CampaignPathInfo>()
            val triggerPathSdkUtils = TriggerPathUtils(sdkInstance)
            // If parsing any single campaign's path throws, the whole call falls back to an empty
            // list rather than skipping that campaign.
            activeCampaigns.forEach {
                val path = triggerPathSdkUtils.parsePath(it.path)
                activeCampaignPaths.add(
                    CampaignPathInfo(
                        it.module,
                        it.campaignId,
                        it.lastSyncTime,
                        path,
                        it.lastCampaignTime,
                        it.syncInterval,
                        it.lastEventId
                    )
                )
            }
            sdkInstance.logger.log { "$tag getActiveCampaignsPathInfo() : activeCampaignPaths = $activeCampaignPaths" }
            return activeCampaignPaths
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag getActiveCampaignsPathInfo() : " }
            return emptyList()
        }
    }

    fun saveCampaignForModule(campaignPathInfo: CampaignPathInfo) {
        try {
            sdkInstance.logger.log { "$tag saveCampaignForModule() : pathInfo = $campaignPathInfo" }
            // The path is serialized from the whole CampaignPathInfo into the string form that
            // getActiveCampaignsPathInfo parses back.
            val pathAsString = TriggerPathUtils(sdkInstance).pathToJson(campaignPathInfo)
            val campaignEntity = CampaignEntity(
                campaignPathInfo.module,
                campaignPathInfo.campaignId,
                pathAsString,
                campaignPathInfo.lastCampaignTime,
                campaignPathInfo.lastSyncTime,
                campaignPathInfo.syncInterval,
                campaignPathInfo.lastEventId
            )
            // Chooses by campaign id: an existing campaign goes to updateCampaign, otherwise
            // addCampaign, so a second save of the same id updates rather than adds.
            if (localRepository.campaignExists(campaignEntity.campaignId))
                localRepository.updateCampaign(campaignEntity)
            else
                localRepository.addCampaign(campaignEntity)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag saveCampaignForModule() : " }
        }
    }
}
