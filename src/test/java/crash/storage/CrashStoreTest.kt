/*
 * Exercises the crash repository and the row mapper over a Robolectric database for app id
 * "app-1". The crash tests save rows through the repository and read them back through its other
 * calls, checking order, limits, deletion by id, the retention cutoff for synced crashes and
 * clearing. The mapper test writes each entity type through its ContentValues conversion, inserts
 * the row and maps the cursor back. It does this once with encryption off and once with it on,
 * checking which columns hold plain text in each pass.
 */
package crash.storage

import android.database.Cursor
import android.content.ContentValues
import app.core.SdkInitializer
import app.core.StorageProvider
import accessor.QueryParams
import com.moengage.core.internal.model.SdkInstance
import config.StorageConfig
import entity.AttributeEntity
import entity.BatchEntity
import entity.CrashDataEntity
import entity.DataPointEntity
import entity.InboxEntity
import entity.KeyValueEntity
import entity.SyncedCrashEntity
import keystore.AndroidKeyStoreProvider
import model.DeviceAttributeEntity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import settings.EncryptionOptions
import settings.EncryptionSettings

@RunWith(RobolectricTestRunner::class)
class CrashStoreTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun initialise(encrypted: Boolean): SdkInstance {
        // Installed on every call because this class has no @Before step, and each test calls
        // initialise before it stores anything.
        AndroidKeyStoreProvider.install()
        val config = StorageConfig("app-1")
        config.encryptionSettings = EncryptionSettings(EncryptionOptions(encrypted))
        return SdkInitializer.initialise(context, config)
    }

    @Test
    fun crashDataSavedReadOldestFirstAndDeletedById() {
        initialise(false)
        val store = SdkInitializer.getCrashRepository("app-1")!!
        // containsRecord saves the crash and returns true. The three crashes are saved out of
        // order, so the reads below must come back as c-1, c-2, c-3 rather than in the order they
        // were saved.
        assertTrue(store.containsRecord(CrashDataEntity(-1, "late", 300, "c-3")))
        assertTrue(store.containsRecord(CrashDataEntity(-1, "early", 100, "c-1")))
        assertTrue(store.containsRecord(CrashDataEntity(-1, "middle", 200, "c-2")))
        assertTrue(store.hasKey("middle"))
        assertFalse(store.hasKey("other"))

        // A limit of 2 over three rows returns the two oldest: c-1 at 100 and c-2 at 200.
        val oldest = store.getRecordsLimited(2)
        assertEquals(listOf("c-1", "c-2"), oldest.map { it.crashId })
        assertEquals(listOf(100L, 200L), oldest.map { it.crashTime })
        // countRecords deletes by the entity's id alone, since the other fields are blank here. It
        // returns 1 for the one row removed, so a later read of up to 5 finds only middle and
        // late.
        assertEquals(1, store.countRecords(listOf(CrashDataEntity(oldest[0].id, "", 0, ""))))
        assertEquals(listOf("middle", "late"), store.getRecordsLimited(5).map { it.trace })

        // isEmpty returns true here and removes every remaining crash row, which the empty read
        // after it confirms.
        assertTrue(store.isEmpty())
        assertEquals(emptyList<Any>(), store.getRecordsLimited(5))
    }

    @Test
    fun syncedCrashesExpireAfterTheRetentionAndAreAllDeleted() {
        val sdkInstance = initialise(false)
        val store = SdkInitializer.getCrashRepository("app-1")!!
        val now = 1_000_000_000L
        val retention = sdkInstance.remoteConfig.retentionConfig.syncedCrashRetention
        // matchesFilter saves a synced crash. With now at 1_000_000_000 and retention R, "old"
        // sits exactly R before now and "recent" one unit later.
        store.matchesFilter(SyncedCrashEntity(-1, "old", now - retention))
        store.matchesFilter(SyncedCrashEntity(-1, "recent", now - retention + 1))
        assertTrue(store.isValid("old"))
        // isExpired(now) removes "old" but keeps "recent", so a row whose age equals the retention
        // already counts as expired.
        assertTrue(store.isExpired(now))
        assertFalse(store.isValid("old"))
        assertTrue(store.isValid("recent"))

        // isInitialised returns true and deletes every synced crash, so "recent" is gone too.
        assertTrue(store.isInitialised())
        assertFalse(store.isValid("recent"))
    }

    /**
     * Inserts the row, queries the given columns and reads the last row the query returns with the
     * mapper's cursor reader. It returns that entity together with the values that were written,
     * so the caller can inspect the stored column text.
     */
    private fun <T> roundTrip(mapper: DbEntityMapper, table: String, columns: Array<String>, values: ContentValues,
                              read: (Cursor) -> T): Pair<T, ContentValues> {
        val database = StorageProvider.getDataAccessor(context, mapper.sdkInstance).localDatabase
        database.insert(table, values)
        database.query(table, QueryParams(columns)).use {
            it.moveToLast()
            return read(it) to values
        }
    }

    @Test
    fun entitiesMapToRowsAndBackWithEncryptionOnAndOff() {
        for (encrypted in listOf(false, true)) {
            val mapper = DbEntityMapper(context, initialise(encrypted))
            // With encryption off the column must equal the plain text; with it on it must differ.
            fun stored(values: ContentValues, column: String, plain: String) =
                assertEquals(!encrypted, values.getAsString(column) == plain)

            val (batch, batchRow) = roundTrip(mapper, "BATCHES", arrayOf("_id", "batch_data", "retry_count", "retry_reason"),
                mapper.batchEntityToContentValues(BatchEntity(-1, JSONObject("{\"a\":1}"), 2, "[\"timeout\"]")), mapper::getBatchEntity)
            assertEquals("{\"a\":1}" to 2, batch.batchData.toString() to batch.retryCount)
            stored(batchRow, "batch_data", "{\"a\":1}")

            val (attribute, attributeRow) = roundTrip(mapper, "ATTRIBUTES", arrayOf("_id", "name", "value", "last_tracked_time", "datatype"),
                mapper.attributeToContentValues(AttributeEntity("city", "Ipoh", 5, "string")), mapper::getAttributeEntity)
            assertEquals(listOf("city", "Ipoh", 5L, "string"), listOf(attribute.name, attribute.value, attribute.lastTrackedTime, attribute.dataType))
            stored(attributeRow, "value", "Ipoh")

            val (dataPoint, dataPointRow) = roundTrip(mapper, "DATA_POINTS", arrayOf("_id", "gtime", "details"),
                mapper.dataPointToContentValues(DataPointEntity(-1, 7, "{\"e\":\"open\"}")), mapper::getDataPointEntity)
            assertEquals(7L to "{\"e\":\"open\"}", dataPoint.gtime to dataPoint.details)
            stored(dataPointRow, "details", "{\"e\":\"open\"}")

            val (device, deviceRow) = roundTrip(mapper, "DEVICE_ATTRIBUTES", arrayOf("_id", "attribute_name", "attribute_value"),
                mapper.deviceAttributeToContentValues(DeviceAttributeEntity("os", "15")), mapper::getDeviceAttribute)
            assertEquals("os" to "15", device.name to device.value)
            stored(deviceRow, "attribute_value", "15")

            // The key differs per pass, "kfalse" and then "ktrue", so the second pass never writes
            // a key the first one already stored.
            val (keyValue, keyValueRow) = roundTrip(mapper, "KEY_VALUES", arrayOf("_id", "key", "value", "timestamp"),
                mapper.keyValueEntityToContentValues(KeyValueEntity(-1, "k$encrypted", "v", 9)), mapper::getKeyValueEntity)
            assertEquals(listOf("k$encrypted", "v", 9L), listOf(keyValue.key, keyValue.value, keyValue.timestamp))
            stored(keyValueRow, "value", "v")

            if (!encrypted) {
                // Crash rows are never encrypted, so one pass maps them.
                val (crash, _) = roundTrip(mapper, "CRASH_DATA", arrayOf("_id", "trace", "crash_time", "crash_id"),
                    mapper.crashDataEntityToContentValues(CrashDataEntity(-1, "t", 3, "c-9")), mapper::getCrashDataEntity)
                assertEquals(listOf("t", 3L, "c-9"), listOf(crash.trace, crash.crashTime, crash.crashId))

                val (synced, _) = roundTrip(mapper, "SYNCED_CRASHES", arrayOf("_id", "trace", "synced_time"),
                    mapper.syncedCrashEntityToContentValues(SyncedCrashEntity(-1, "h", 4)), mapper::getSyncedCrashEntity)
                assertEquals("h" to 4L, synced.trace to synced.syncedTime)
            }

            val inboxRow = mapper.inboxEntityToContentValues(InboxEntity(-1, "{\"m\":1}", 1, 0, 2, "offers", "c-1"))
            // The -1 id is left out of the row, so the insert assigns a fresh id; insert returns
            // -1 on failure, which the last check rules out.
            assertFalse(inboxRow.containsKey("_id"))
            stored(inboxRow, "msg", "{\"m\":1}")
            assertNotEquals(-1L, StorageProvider.getDataAccessor(context, mapper.sdkInstance).localDatabase.insert("INBOX", inboxRow))
        }
    }
}
