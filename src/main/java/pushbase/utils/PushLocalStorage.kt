/*
 * Writes the push module's rows to the instance's database. savePayload keeps a received bundle in
 * PUSH_PAYLOADS with its campaign id and receipt time. addInboxData turns a notification into an
 * InboxEntity that DbEntityMapper maps to an INBOX row.
 */
package pushbase.utils

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import app.core.StorageProvider
import com.moengage.core.internal.model.SdkInstance
import core.storage.StorageUtils
import crash.storage.DbEntityMapper
import entity.InboxEntity
import model.NotificationPayload
import utils.CampaignPriorityHelper

/**
 * Where the push module stores what it receives: payloads kept as they came, and notifications
 * added to the inbox (kept 30 days, under the tag inbox_tag or "general").
 */
class PushLocalStorage(private val context: Context, private val sdkInstance: SdkInstance) {

    /**
     * This is a getter, not a stored field: each access asks StorageProvider for the instance's
     * database again.
     */
    private val database get() = StorageProvider.getDataAccessor(context, sdkInstance).localDatabase

    fun addInboxData(payload: NotificationPayload): Long {
        val now = CampaignPriorityHelper.currentTime()
        // Expiry is the receipt time plus 30 days, which is 2,592,000,000 ms. The 30L keeps the
        // product a Long; as an Int it would pass Int.MAX_VALUE and wrap.
        val entity = InboxEntity(
            -1, convertBundleToJsonString(payload.pushPayload), now, 0, now + 30L * 24 * 60 * 60 * 1000,
            payload.pushPayload.getString("inbox_tag", "general"), payload.campaignId
        )
        return database.insert("INBOX", DbEntityMapper(context, sdkInstance).inboxEntityToContentValues(entity))
    }

    fun savePayload(payload: Bundle): Long {
        return database.insert("PUSH_PAYLOADS", ContentValues().apply {
            put("campaign_id", payload.getString("campaign_id", ""))
            put("payload", StorageUtils.encryptIfEnabled(context, sdkInstance, convertBundleToJsonString(payload)))
            put("received_time", CampaignPriorityHelper.currentTime())
        })
    }

    fun deleteAllInboxData(): Int = database.delete("INBOX", null)
}
