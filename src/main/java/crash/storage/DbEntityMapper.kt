/*
 * Converts between database rows and the storage entity types in both directions. Reads go from a
 * Cursor to an entity by fixed column position, so each query's projection must list its columns
 * in the order these readers expect. Writes go from an entity to ContentValues keyed by column
 * name, ready for insert. Batch data, attribute and device attribute values, data point details,
 * inbox messages and key-value values pass through StorageUtils.encryptIfEnabled on write and
 * decryptIfEnabled on read, while crash traces and times are stored as given. In every writer that
 * takes an id, an id of -1 leaves _ID out of the values.
 */
package crash.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.provider.BaseColumns
import com.moengage.core.internal.model.SdkInstance
import entity.AttributeEntity
import entity.BatchEntity
import entity.CrashDataEntity
import entity.DataPointEntity
import entity.InboxEntity
import entity.KeyValueEntity
import entity.SyncedCrashEntity
import model.DeviceAttributeEntity
import org.json.JSONObject
import core.storage.StorageUtils

/**
 * Holds context and sdkInstance only to pass them to StorageUtils on each encrypt or decrypt call.
 */
class DbEntityMapper(val context: Context, val sdkInstance: SdkInstance) {

    /**
     * Reads a batch row with the id at column 0, the decrypted JSON text at 1, the retry count at
     * 2 and the retry reason at 3. A null retry reason becomes "[]". Text that does not parse as
     * JSON makes the JSONObject constructor throw, and the caller must handle that.
     */
    fun getBatchEntity(cursor: Cursor): BatchEntity {
        val id = cursor.getLong(0)
        val batchData = JSONObject(
            StorageUtils.decryptIfEnabled(
                context,
                sdkInstance,
                cursor.getString(1)
            )
        )

        val retryCount = cursor.getInt(2)
        val retryReason = cursor.getString(3) ?: "[]"
        return BatchEntity(id, batchData, retryCount, retryReason)
    }

    /**
     * Starts reading at column 1 and skips column 0, so the row's id is not part of
     * AttributeEntity.
     */
    fun getAttributeEntity(cursor: Cursor): AttributeEntity {
        val name = cursor.getString(1)
        val updatedValue =
            StorageUtils.decryptIfEnabled(context, sdkInstance, cursor.getString(2))
        val lastTrackedTime = cursor.getLong(3)
        val dataType = cursor.getString(4)
        return AttributeEntity(name, updatedValue, lastTrackedTime, dataType)
    }

    /**
     * No _ID is written, so the values carry only the name, the encrypted value, the last tracked
     * time and the type.
     */
    fun attributeToContentValues(attribute: AttributeEntity): ContentValues {
        return ContentValues().apply {
            put("name", attribute.name)
            put(
                "value", StorageUtils.encryptIfEnabled(context, sdkInstance,
                    attribute.value
                )
            )
            put("last_tracked_time", attribute.lastTrackedTime)
            put("datatype", attribute.dataType)
        }
    }

    /**
     * batchData is written as its JSON text, the same form that getBatchEntity parses back.
     */
    fun batchEntityToContentValues(batchEntity: BatchEntity): ContentValues {
        return ContentValues().apply {
            if (batchEntity.id != -1L) {
                put(BaseColumns._ID, batchEntity.id)
            }
            put(
                "batch_data", StorageUtils.encryptIfEnabled(
                    context,
                    sdkInstance,
                    batchEntity.batchData.toString()
                )
            )
            put("retry_count", batchEntity.retryCount)
            put("retry_reason", batchEntity.retryReason)
        }
    }

    /**
     * For example, an entity with id -1 yields only trace, crash_time and crash_id, while id 7
     * adds _ID 7 and the insert then uses that key.
     */
    fun crashDataEntityToContentValues(crashDataEntity: CrashDataEntity): ContentValues {
        return ContentValues().apply {
            if (crashDataEntity.id != -1) {
                put(BaseColumns._ID, crashDataEntity.id)
            }
            put("trace", crashDataEntity.trace)
            put("crash_time", crashDataEntity.crashTime)
            put("crash_id", crashDataEntity.crashId)
        }
    }

    fun dataPointToContentValues(dataPoint: DataPointEntity): ContentValues {
        return ContentValues().apply {
            if (dataPoint.id != -1L) {
                put(BaseColumns._ID, dataPoint.id)
            }
            put("gtime", dataPoint.gtime)
            put(
                "details", StorageUtils.encryptIfEnabled(
                    context, sdkInstance,
                    dataPoint.details
                )
            )
        }
    }

    fun deviceAttributeToContentValues(deviceAttribute: DeviceAttributeEntity): ContentValues {
        return ContentValues().apply {
            put("attribute_name", deviceAttribute.name)
            put(
                "attribute_value",
                StorageUtils.encryptIfEnabled(context, sdkInstance, deviceAttribute.value)
            )
        }
    }

    /**
     * Uses the literal "_id", the same name as BaseColumns._ID used by the other writers.
     */
    fun inboxEntityToContentValues(inboxEntity: InboxEntity): ContentValues {
        val contentValues = ContentValues()
        if (inboxEntity.id != -1L) {
            contentValues.put("_id", inboxEntity.id)
        }
        contentValues.apply {
            put(
                "msg", StorageUtils.encryptIfEnabled(
                    context, sdkInstance,
                    inboxEntity.msg
                )
            )
            put("gtime", inboxEntity.gtime)
            put("msgclicked", inboxEntity.msgClicked)
            put("msgttl", inboxEntity.msgTtl)
            put("msg_tag", inboxEntity.msgTag)
            put("campaign_id", inboxEntity.campaignId)
        }
        return contentValues
    }

    fun keyValueEntityToContentValues(entity: KeyValueEntity): ContentValues {
        return ContentValues().apply {
            if (entity.id != -1L) {
                put(BaseColumns._ID, entity.id)
            }
            put("key", entity.key)
            put(
                "value",
                StorageUtils.encryptIfEnabled(context, sdkInstance, entity.value)
            )
            put("timestamp", entity.timestamp)
        }
    }

    /**
     * Writes trace and synced_time, the columns that the repository queries by and ages rows out
     * by.
     */
    fun syncedCrashEntityToContentValues(syncedCrashEntity: SyncedCrashEntity): ContentValues {
        return ContentValues().apply {
            if (syncedCrashEntity.id != -1) {
                put(BaseColumns._ID, syncedCrashEntity.id)
            }
            put("trace", syncedCrashEntity.trace)
            put("synced_time", syncedCrashEntity.syncedTime)
        }
    }

    /**
     * Reads the id as an Int at column 0, the trace at 1, the crash time at 2, and the string at
     * column 3 as the fourth constructor argument. Nothing is decrypted, matching the plain values
     * that crashDataEntityToContentValues writes.
     */
    fun getCrashDataEntity(cursor: Cursor): CrashDataEntity {
        val id = cursor.getInt(0)
        val trace = cursor.getString(1)
        val crashTime = cursor.getLong(2)
        val appVersion = cursor.getString(3)
        return CrashDataEntity(id, trace, crashTime, appVersion)
    }

    fun getDataPointEntity(cursor: Cursor): DataPointEntity {
        val id = cursor.getLong(0)
        val gtime = cursor.getLong(1)
        val details = StorageUtils.decryptIfEnabled(context, sdkInstance, cursor.getString(2))
        return DataPointEntity(id, gtime, details)
    }

    /**
     * Like getAttributeEntity, it starts at column 1, so column 0 is ignored.
     */
    fun getDeviceAttribute(cursor: Cursor): DeviceAttributeEntity {
        val name = cursor.getString(1)
        val updatedValue = StorageUtils.decryptIfEnabled(context, sdkInstance, cursor.getString(2))
        return DeviceAttributeEntity(name, updatedValue)
    }

    fun getKeyValueEntity(cursor: Cursor): KeyValueEntity {
        val id = cursor.getLong(0)
        val key = cursor.getString(1)
        val value = StorageUtils.decryptIfEnabled(
            context, sdkInstance,
            cursor.getString(2)
        )
        val timestamp = cursor.getLong(3)
        return KeyValueEntity(id, key, value, timestamp)
    }

    /**
     * Reads the id at column 0, the trace at 1 and the synced time at 2, all unencrypted.
     */
    fun getSyncedCrashEntity(cursor: Cursor): SyncedCrashEntity {
        val id = cursor.getInt(0)
        val trace = cursor.getString(1)
        val syncedTime = cursor.getLong(2)
        return SyncedCrashEntity(id, trace, syncedTime)
    }
}
