/*
 * Stores crash records and records of crashes already synced in two local tables, CRASH_DATA and
 * SYNCED_CRASHES, through the database held by dataAccessor. Writes turn entities into
 * ContentValues with DbEntityMapper, and reads turn cursor rows back into entities the same way.
 * Every method logs its start, catches any Throwable, logs it and then returns a neutral value
 * (false, 0 or an empty list) instead of throwing. Cursors are closed in finally blocks, so they
 * are released on both the return path and the error path.
 */
package crash.storage

import accessor.DataAccessor
import accessor.QueryParams
import accessor.WhereClause
import android.content.Context
import android.database.Cursor
import android.provider.BaseColumns
import com.moengage.core.internal.model.SdkInstance
import crash.CrashData
import entity.CrashDataEntity
import entity.SyncedCrashEntity
import projection.CrashDataProjection
import projection.SyncedCrashProjection

/**
 * The constructor's context is used only to build the mapper, and the tables are reached only
 * through the overrides below.
 */
class CrashTrackerLocalRepositoryImpl(
    context: Context,
    val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) :
    RecordFilter {

    /**
     * Prefix for every log message built by the helper functions at the end of the class.
     */
    private val logTag = "Core_CrashTrackerLocalRepositoryImpl"

    private val mapper = DbEntityMapper(context, sdkInstance)

    /**
     * Taken once at construction; every method except isExpired uses this reference, and isExpired
     * reads dataAccessor.localDatabase itself.
     */
    private val database = dataAccessor.localDatabase

    /**
     * Deletes every SYNCED_CRASHES row. True unless delete returned -1 or threw.
     */
    override fun isInitialised(): Boolean {
        try {
            sdkInstance.logger.log { deleteAllSyncedCrashesMessage() }
            return database.delete("SYNCED_CRASHES", null) != -1
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { deleteAllSyncedCrashesErrorMessage() }
        }
        // Reached only when delete threw, so a failure and an error both read as false.
        return false
    }

    /**
     * Returns true when at least one CRASH_DATA row has a trace exactly equal to crashStackTrace.
     * The trace is bound as a query parameter, so any characters in it are matched literally
     * rather than read as SQL.
     */
    override fun hasKey(crashStackTrace: String): Boolean {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { isCrashDataSavedMessage() }

            cursor = database.query(
                "CRASH_DATA", QueryParams(
                    CrashDataProjection.projection(),
                    whereClause = WhereClause(
                        "trace = ?",
                        arrayOf(crashStackTrace)
                    )
                )
            )
            // A null cursor and zero rows both mean not found; the finally block still closes the
            // cursor after this return.
            return cursor != null && cursor.count != 0
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { isCrashDataSavedErrorMessage() }
        } finally {
            cursor?.close()
        }
        // Reached only after a caught error, so a failed query looks the same as no match.
        return false
    }

    /**
     * Returns up to limit CRASH_DATA rows, oldest crash_time first, as CrashData values. For
     * example, with limit 5 and three stored rows it returns all three in time order.
     */
    override fun getRecordsLimited(limit: Int): List<CrashData> {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { getCrashDataMessage() }
            cursor = database.query(
                "CRASH_DATA",
                QueryParams(
                    projection = CrashDataProjection.projection(),
                    sortOrder = "crash_time ASC",
                    limit = limit
                )
            )
            // moveToFirst is false for an empty result, which takes the empty-list branch;
            // otherwise the do-while reads the first row before advancing.
            return if (cursor != null && cursor.moveToFirst()) {
                val crashData = buildList {
                    do {
                        add(mapper.getCrashDataEntity(cursor))
                    } while (cursor.moveToNext())
                }
                // Conversion runs only after the whole cursor has been read, so an error on any
                // row discards every row and the method returns an empty list.
                crashData.map { CrashData(it.id, it.trace, it.crashTime, it.crashId) }
            } else {
                sdkInstance.logger.log { getCrashDataEmptyCursorMessage() }
                emptyList()
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { getCrashDataErrorMessage() }
        } finally {
            cursor?.close()
        }
        return emptyList()
    }

    /**
     * Inserts crashDataEntity into CRASH_DATA and returns true when insert gives any position
     * other than -1. The mapper leaves _ID out of the values when the entity's id is -1.
     */
    override fun containsRecord(crashDataEntity: CrashDataEntity): Boolean {
        try {
            sdkInstance.logger.log { saveCrashDataMessage() }
            val position = database.insert(
                "CRASH_DATA",
                mapper.crashDataEntityToContentValues(crashDataEntity)
            )
            return position != -1L
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { saveCrashDataErrorMessage() }
        }
        return false
    }

    /**
     * Deletes SYNCED_CRASHES rows whose synced_time is at or before timestamp minus
     * sdkInstance.remoteConfig.retentionConfig.syncedCrashRetention. For example, 10000 minus 3000 removes rows synced at or before
     * 7000. True unless delete returned -1 or threw.
     */
    override fun isExpired(timestamp: Long): Boolean {
        try {
            sdkInstance.logger.log { deleteExpiredSyncedCrashesMessage() }
            val deletedCount = dataAccessor.localDatabase.delete(
                "SYNCED_CRASHES",
                WhereClause(
                    "synced_time <= ? ",
                    arrayOf((timestamp - sdkInstance.remoteConfig.retentionConfig.syncedCrashRetention).toString())
                )
            )
            return deletedCount != -1
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { deleteExpiredSyncedCrashesErrorMessage() }
        }
        return false
    }

    /**
     * Deletes the CRASH_DATA row for each entity's id, one delete per entity, and returns the
     * total number of rows removed. A -1 result adds nothing, and a repeated id adds 0 the second
     * time because that row is already gone. If a delete throws, the loop stops and the count so
     * far is returned; for example, three entities whose second delete throws give 1.
     */
    override fun countRecords(crashDataEntities: List<CrashDataEntity>): Int {
        var nrDeletedCrashes = 0

        try {
            sdkInstance.logger.log { deleteCrashDataMessage() }
            for (crashDataEntity in crashDataEntities) {
                val count = database.delete(
                    "CRASH_DATA",
                    WhereClause("${BaseColumns._ID} = ?", arrayOf(crashDataEntity.id.toString())))
                if (count != -1) {
                    nrDeletedCrashes += count
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { deleteCrashDataErrorMessage() }
        }
        return nrDeletedCrashes
    }

    /**
     * Deletes every CRASH_DATA row. True unless delete returned -1 or threw.
     */
    override fun isEmpty(): Boolean {
        try {
            sdkInstance.logger.log { deleteAllCrashDataMessage() }
            return database.delete("CRASH_DATA", null) != -1
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { deleteAllCrashDataErrorMessage() }
        }
        return false
    }

    /**
     * Uses the same query pattern as hasKey, but against SYNCED_CRASHES with
     * SyncedCrashProjection, matching crashHash against the trace column; any error returns false.
     */
    override fun isValid(crashHash: String): Boolean {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { isCrashSyncedMessage() }

            cursor = database.query(
                "SYNCED_CRASHES", QueryParams(
                    SyncedCrashProjection.projection(),
                    whereClause = WhereClause(
                        "trace = ?",
                        arrayOf(crashHash.toString())
                    )
                )

            )
            return cursor != null && cursor.count != 0

        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { isCrashSyncedErrorMessage() }
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * Inserts syncedCrashEntity into SYNCED_CRASHES. isValid later finds the row by its trace, and
     * isExpired removes it once its synced_time is at or before the retention cutoff.
     */
    override fun matchesFilter(syncedCrashEntity: SyncedCrashEntity): Boolean {
        try {
            sdkInstance.logger.log { storeSyncedCrashDataMessage() }
            val position =
                database.insert(
                    "SYNCED_CRASHES",
                    mapper.syncedCrashEntityToContentValues(syncedCrashEntity)
                )
            return position != -1L
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { storeSyncedCrashDataErrorMessage() }
        }
        return false
    }


    /**
     * logs
     */
    private fun deleteAllCrashDataMessage() = "$logTag deleteAllCrashData(): "
    /**
     * Each helper returns the tag plus a method label and is called inside a logger lambda. The
     * error variants carry the same label as the start message, so the detail comes from the
     * Throwable passed to log.
     */
    private fun deleteAllCrashDataErrorMessage() = "$logTag deleteAllCrashData(): "
    private fun deleteAllSyncedCrashesMessage() = "$logTag deleteAllSyncedCrashes(): "
    private fun deleteAllSyncedCrashesErrorMessage() = "$logTag deleteAllSyncedCrashes(): "
    private fun deleteCrashDataErrorMessage() = "$logTag deleteCrashData(): "
    private fun deleteCrashDataMessage() = "$logTag deleteCrashData(): "
    private fun deleteExpiredSyncedCrashesMessage() = "$logTag deleteExpiredSyncedCrashes(): "
    private fun deleteExpiredSyncedCrashesErrorMessage() =
        "$logTag deleteExpiredSyncedCrashes(): "

    private fun getCrashDataMessage() = "$logTag getCrashData(): "
    private fun getCrashDataEmptyCursorMessage() = "$logTag getCrashData(): Empty Cursor"
    private fun getCrashDataErrorMessage() = "$logTag getDataPoints(): "

    private fun isCrashDataSavedMessage() = "$logTag isCrashDataSaved() : "
    private fun isCrashDataSavedErrorMessage() = "$logTag isCrashDataSaved(): "

    private fun isCrashSyncedMessage() = "$logTag isCrashSynced() : "
    private fun isCrashSyncedErrorMessage() = "$logTag isCrashSynced(): "

    private fun saveCrashDataMessage() = "$logTag saveCrashData(): "
    private fun saveCrashDataErrorMessage() = "$logTag saveCrashData(): "

    private fun storeSyncedCrashDataMessage() = "$logTag storeSyncedCrashData(): "
    private fun storeSyncedCrashDataErrorMessage() = "$logTag storeSyncedCrashData(): "
}
