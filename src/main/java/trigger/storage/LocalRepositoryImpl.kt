/*
 * Maps CampaignEntity to and from rows of the CAMPAIGNS table. Reads and deletes select rows by
 * module name, while updates and existence checks select by campaign id. toContentValues writes
 * the path through StorageUtils.encryptIfEnabled, and getActiveCampaigns reads it back through
 * decryptIfEnabled, so both sides follow the instance's encryption setting.
 */
package trigger.storage

import accessor.DataAccessor
import accessor.QueryParams
import accessor.WhereClause
import android.content.ContentValues
import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import core.storage.StorageUtils
import trigger.entity.CampaignEntity
import trigger.model.ModuleType

/**
 * The trigger campaigns of an instance in its CAMPAIGNS table, the path encrypted with
 * the instance's storage.
 */
internal class LocalRepositoryImpl(
    private val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : LocalRepository {

    /**
     * The order matters: getActiveCampaigns reads the cursor by position, so index 0 is module and
     * index 6 is last_event_id. Reordering this array shifts every field.
     */
    private val columns = arrayOf(
        "module", "campaign_id", "path", "last_campaign_time", "last_sync_time", "sync_interval", "last_event_id"
    )

    override fun getActiveCampaigns(module: ModuleType): List<CampaignEntity> {
        dataAccessor.localDatabase.query(
            "CAMPAIGNS", QueryParams(columns, WhereClause("module = ?", arrayOf(module.name)))
        ).use { cursor ->
            val campaigns = mutableListOf<CampaignEntity>()
            // Every row whose module column equals the enum's name is returned. ModuleType.valueOf
            // throws for a stored name that matches no enum constant.
            while (cursor.moveToNext()) {
                campaigns.add(
                    CampaignEntity(
                        ModuleType.valueOf(cursor.getString(0)),
                        cursor.getString(1),
                        StorageUtils.decryptIfEnabled(context, sdkInstance, cursor.getString(2)),
                        cursor.getLong(3),
                        cursor.getLong(4),
                        cursor.getLong(5),
                        cursor.getString(6)
                    )
                )
            }
            return campaigns
        }
    }

    override fun campaignExists(campaignId: String): Boolean {
        // use closes the cursor even though the result is returned from inside the block.
        dataAccessor.localDatabase.query(
            "CAMPAIGNS", QueryParams(arrayOf("campaign_id"), WhereClause("campaign_id = ?", arrayOf(campaignId)))
        ).use { return it.count > 0 }
    }

    override fun updateCampaign(campaignEntity: CampaignEntity): Int {
        // Rewrites every column, module included, of the rows with this campaign id, and returns
        // the count the update reports.
        return dataAccessor.localDatabase.update(
            "CAMPAIGNS", toContentValues(campaignEntity),
            WhereClause("campaign_id = ?", arrayOf(campaignEntity.campaignId))
        )
    }

    override fun addCampaign(campaignEntity: CampaignEntity): Long {
        return dataAccessor.localDatabase.insert("CAMPAIGNS", toContentValues(campaignEntity))
    }

    override fun deleteCampaigns(module: ModuleType): Int =
        dataAccessor.localDatabase.delete("CAMPAIGNS", WhereClause("module = ?", arrayOf(module.name)))

    private fun toContentValues(campaignEntity: CampaignEntity) = ContentValues().apply {
        put("module", campaignEntity.module.name)
        put("campaign_id", campaignEntity.campaignId)
        // The path is encrypted here and decrypted in getActiveCampaigns; changing one side alone
        // leaves stored paths unreadable.
        put("path", StorageUtils.encryptIfEnabled(context, sdkInstance, campaignEntity.path))
        put("last_campaign_time", campaignEntity.lastCampaignTime)
        put("last_sync_time", campaignEntity.lastSyncTime)
        put("sync_interval", campaignEntity.syncInterval)
        put("last_event_id", campaignEntity.lastEventId)
    }
}
