/*
 * Copies every INBOX row, expired ones included, from the plain database into the encrypted one.
 * Each row is read field by field into an InboxEntity. A mapper made for the encrypted instance
 * turns it into content values. The plain rows are left where they are.
 */
package inbox.core.storage

import accessor.QueryParams
import android.content.Context
import app.database.LocalDatabase
import com.moengage.core.internal.model.SdkInstance
import crash.storage.DbEntityMapper
import entity.InboxEntity

/**
 * Copies the inbox rows of the plain database into the encrypted one, each message read with the
 * plain instance and written with the encrypted instance.
 */
internal class MigrationTask(
    private val context: Context,
    private val unencryptedSdkInstance: SdkInstance,
    private val encryptedSdkInstance: SdkInstance,
    private val unencryptedDbAdapter: LocalDatabase,
    private val encryptedDbAdapter: LocalDatabase
) {

    fun migrate() {
        val mapper = DbEntityMapper(context, encryptedSdkInstance)
        unencryptedDbAdapter.query(
            "INBOX", QueryParams(arrayOf("_id", "msg", "gtime", "msgclicked", "msgttl", "msg_tag", "campaign_id"))
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Indexes match the projection, and msg is passed on exactly as stored in the
                // plain database.
                val entity = InboxEntity(
                    cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getInt(3),
                    cursor.getLong(4), cursor.getString(5), cursor.getString(6)
                )
                encryptedDbAdapter.insert("INBOX", mapper.inboxEntityToContentValues(entity))
            }
        }
        // Logged once, after the cursor is closed, and only when no row threw.
        unencryptedSdkInstance.logger.log { "InboxCore_MigrationTask migrate() : inbox moved to the encrypted database" }
    }
}
