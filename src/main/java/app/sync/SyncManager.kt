/*
 * Syncing runs in two phases over the instance's local database. First DATA_POINTS is drained into
 * rows of BATCHES. Then every stored batch, including any left by an earlier failed call, is
 * posted in _id order with the trigger added to its body. The result is true only when no post
 * failed.
 */
package app.sync

import accessor.QueryParams
import accessor.WhereClause
import android.content.Context
import app.core.StorageProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.RequestType
import crash.storage.DbEntityMapper
import entity.BatchEntity
import network.ApiExecutor
import network.SuccessResponse
import org.json.JSONArray
import org.json.JSONObject
import utils.RestRequestFactory

/**
 * Sends an instance's tracked data: its data points are moved into batches of up to 100, then each
 * batch is sent to the backend and deleted once it is accepted. A batch that fails stays for the
 * next sync.
 */
object SyncManager {

    private const val TAG = "Core_SyncManager"
    private const val BATCH_SIZE = 100

    fun syncData(context: Context, sdkInstance: SdkInstance, trigger: SyncTrigger): Boolean {
        val database = StorageProvider.getDataAccessor(context, sdkInstance).localDatabase
        val mapper = DbEntityMapper(context, sdkInstance)
        while (true) {
            // The oldest points come first by gtime, and the loop repeats until this query returns
            // nothing, so 250 points become batches of 100, 100 and 50 before any upload starts.
            val dataPoints = database.query("DATA_POINTS", QueryParams(arrayOf("_id", "gtime", "details"), sortOrder = "gtime ASC", limit = BATCH_SIZE))
                .use { cursor -> generateSequence { if (cursor.moveToNext()) mapper.getDataPointEntity(cursor) else null }.toList() }
            if (dataPoints.isEmpty()) break
            val events = JSONArray()
            dataPoints.forEach { events.put(JSONObject(it.details)) }
            // The batch row is written before its points are deleted, so a stop between the two
            // steps leaves the points in DATA_POINTS instead of losing them.
            database.insert("BATCHES", mapper.batchEntityToContentValues(BatchEntity(-1, JSONObject().put("events", events), 0, "[]")))
            dataPoints.forEach { database.delete("DATA_POINTS", WhereClause("_id = ?", arrayOf(it.id.toString()))) }
        }
        val batches = database.query("BATCHES", QueryParams(arrayOf("_id", "batch_data", "retry_count", "retry_reason"), sortOrder = "_id ASC"))
            .use { cursor -> generateSequence { if (cursor.moveToNext()) mapper.getBatchEntity(cursor) else null }.toList() }
        for (batch in batches) {
            val uri = RestRequestFactory.getBaseUriBuilder(sdkInstance).appendEncodedPath("data").build()
            // A copy of the batch data is sent, so the trigger is never written back into the
            // stored batch.
            val body = JSONObject(batch.batchData.toString()).put("trigger", trigger.name)
            val response = ApiExecutor(RestRequestFactory.getRequestBuilder(uri, RequestType.POST, sdkInstance).addBody(body).build(), sdkInstance).execute()
            if (response !is SuccessResponse) {
                sdkInstance.logger.log(1) { "$TAG syncData() : batch ${batch.id} not sent" }
                // Later batches are not tried, and the failed batch and those after it stay in
                // BATCHES for the next call.
                return false
            }
            database.delete("BATCHES", WhereClause("_id = ?", arrayOf(batch.id.toString())))
        }
        sdkInstance.logger.log { "$TAG syncData() : ${batches.size} batches sent, trigger $trigger" }
        return true
    }
}
