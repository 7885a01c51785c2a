/*
 * Reads and updates one instance's INBOX table. Reads skip rows whose msgttl is not later than the
 * current time, so expired messages stay in the table but are never returned or counted. clearData
 * is the only call here that removes rows.
 */
package inbox.core.storage

import accessor.DataAccessor
import accessor.QueryParams
import accessor.WhereClause
import android.content.ContentValues
import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import core.storage.StorageUtils
import inbox.core.model.InboxMessage
import org.json.JSONObject
import utils.CampaignPriorityHelper

/**
 * The inbox table (INBOX) of an instance; expired messages are not handed out.
 */
internal class InboxLocalRepository(
    private val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) {

    fun fetchMessages(tag: String?): List<InboxMessage> {
        val now = CampaignPriorityHelper.currentTime().toString()
        // A null tag selects every unexpired message; otherwise only rows with exactly that
        // msg_tag are returned.
        val where = if (tag == null) WhereClause("msgttl > ?", arrayOf(now)) else WhereClause("msgttl > ? AND msg_tag = ?", arrayOf(now, tag))
        dataAccessor.localDatabase.query(
            "INBOX",
            QueryParams(arrayOf("_id", "msg", "gtime", "msgclicked", "msgttl", "msg_tag", "campaign_id"), where, sortOrder = "gtime DESC")
        ).use { cursor ->
            val messages = mutableListOf<InboxMessage>()
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: _id, msg, gtime, msgclicked, msgttl,
                // msg_tag, campaign_id. A message counts as clicked only when msgclicked is 1, and
                // msg is decrypted before parsing, so a body that is not JSON throws.
                messages.add(
                    InboxMessage(
                        cursor.getLong(0), cursor.getString(6), cursor.getString(5), cursor.getInt(3) == 1,
                        cursor.getLong(2),
                        JSONObject(StorageUtils.decryptIfEnabled(context, sdkInstance, cursor.getString(1)))
                    )
                )
            }
            // The list is newest first by gtime, and use closes the cursor on this return too.
            return messages
        }
    }

    fun getUnClickedMessageCount(): Long {
        dataAccessor.localDatabase.query(
            "INBOX", QueryParams(arrayOf("_id"), WhereClause("msgclicked = ? AND msgttl > ?", arrayOf("0", CampaignPriorityHelper.currentTime().toString())))
        ).use { return it.count.toLong() }
    }

    /**
     * Returns the number of rows changed: 1, or 0 when no row has that id.
     */
    fun markMessageClicked(id: Long): Int {
        return dataAccessor.localDatabase.update(
            "INBOX", ContentValues().apply { put("msgclicked", 1) }, WhereClause("_id = ?", arrayOf(id.toString()))
        )
    }

    fun clearData(): Int = dataAccessor.localDatabase.delete("INBOX", null)
}
