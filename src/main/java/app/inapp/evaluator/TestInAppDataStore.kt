package app.inapp.evaluator

import accessor.QueryParams
import accessor.WhereClause
import android.content.ContentValues
import android.content.Context
import app.core.StorageProvider
import batch.BatchedEventData
import batch.SyncBatch
import campaign.Campaign
import com.moengage.core.internal.model.SdkInstance
import common.ParseResult
import core.storage.StorageUtils
import inapp.InAppApiManager
import inapp.InAppResponseParser
import json.CampaignPath
import model.TestInAppEvent
import model.SyncRequestData
import model.TestEventsRequest
import org.json.JSONArray
import org.json.JSONObject
import parser.CampaignParser

/**
 * The in-app module's storage for one instance: the test in-app events and batches waiting for
 * upload (in the instance's database), the campaigns of the last meta sync, and the upload of a
 * batch.
 */
internal class TestInAppDataStore(private val context: Context, private val sdkInstance: SdkInstance) {
    private val database get() = StorageProvider.getDataAccessor(context, sdkInstance).localDatabase
    private val preference get() = StorageProvider.getDataAccessor(context, sdkInstance).preference

    fun getTestInAppSession(): TestInAppSession? = InAppModuleProvider.repository(sdkInstance).getTestInAppSession()

    fun insertDataPoint(event: BatchedEventData): Long = database.insert("TEST_EVENTS", ContentValues().apply {
        put("campaign_id", event.campaignId)
        put("time", event.time)
        put("details", StorageUtils.encryptIfEnabled(context, sdkInstance, event.eventData))
    })

    /** The oldest events stored, at most limit. */
    fun getBatchedEvents(limit: Int): List<BatchedEventData> =
        database.query("TEST_EVENTS", QueryParams(arrayOf("_id", "campaign_id", "time", "details"),
            sortOrder = "_id ASC", limit = limit)).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                BatchedEventData(it.getLong(0), it.getString(1), it.getString(2),
                    StorageUtils.decryptIfEnabled(context, sdkInstance, it.getString(3)))
            }.toList()
        }

    fun deleteDataPoints(events: List<BatchedEventData>): Long =
        events.sumOf { database.delete("TEST_EVENTS", WhereClause("_id = ?", arrayOf(it.id.toString()))).toLong() }

    /** Stores a batch; -1 when it could not be stored. */
    fun insertBatch(batch: SyncBatch): Long = database.insert("TEST_EVENT_BATCHES", ContentValues().apply {
        put("batch_id", batch.batchId)
        put("batch_data", StorageUtils.encryptIfEnabled(context, sdkInstance, batch.payload.toString()))
        put("time", batch.time)
    })

    /** The oldest batches stored, at most limit. */
    fun getSyncBatches(limit: Int): List<SyncBatch> =
        database.query("TEST_EVENT_BATCHES", QueryParams(arrayOf("_id", "batch_id", "batch_data", "time"),
            sortOrder = "_id ASC", limit = limit)).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                SyncBatch(it.getLong(0), JSONObject(StorageUtils.decryptIfEnabled(context, sdkInstance, it.getString(2))),
                    it.getString(3), it.getString(1))
            }.toList()
        }

    fun deleteBatch(batch: SyncBatch): Int = database.delete("TEST_EVENT_BATCHES", WhereClause("_id = ?", arrayOf(batch.id.toString())))

    /** Uploads a batch of test events with the request's meta. */
    fun syncBatch(context: Context, batchId: String, payload: JSONObject, requestMeta: CampaignPath): ParseResult {
        val request = TestEventsRequest(batchId, JSONObject(payload.toString()).put("meta", requestMeta.jsonObject))
        return InAppResponseParser(sdkInstance).parseEventRespose(InAppApiManager(sdkInstance, emptyMap()).uploadTestInAppEvents(request))
    }

    fun storeCampaigns(campaigns: List<Campaign>) =
        preference.putString(CAMPAIGNS, JSONArray(campaigns.map { it.campaignMeta().json }).toString())

    fun storedCampaigns(): List<Campaign> {
        val stored = JSONArray(preference.getString(CAMPAIGNS, null) ?: return emptyList())
        return (0 until stored.length()).map { CampaignParser().campaignFromJson(stored.getJSONObject(it)) }
    }

    private companion object {
        const val CAMPAIGNS = "inapp_campaigns"
    }
}

/**
 * The test in-app session's state: whether it is being ended, and when it has expired.
 */
internal class TestInAppStateManager(private val sdkInstance: SdkInstance) {
    @Volatile
    private var terminating = false

    /** Whether the session is being ended. */
    fun isTerminating(): Boolean = terminating

    fun setTerminating(terminating: Boolean) {
        this.terminating = terminating
    }

    /** Whether the session has expired (a test session lasts an hour), or there is none. */
    fun isSessionExpired(session: TestInAppSession?): Boolean =
        session == null || utils.CampaignPriorityHelper.currentTime() > session.startTime + SESSION_DURATION

    /** Ends the session. */
    fun clearSession() = InAppModuleProvider.repository(sdkInstance).clearTestInAppSession()

    /** After the session ended: the live campaigns are synced again. */
    fun syncMeta(context: Context) = InAppModuleProvider.moduleFor(sdkInstance).syncMeta(context)

    /** The ending is over: the events held meanwhile are processed. */
    fun processPendingEvents(context: Context, meta: session.SessionTerminationMeta) =
        InAppModuleProvider.testInAppProcessor(sdkInstance).processPendingTestInAppEvents()

    private companion object {
        const val SESSION_DURATION = 3_600_000L
    }
}

/**
 * The JSON of the test in-app events and batches.
 */
internal object TestInAppDataUtils {
    fun eventToJson(event: TestInAppEvent): JSONObject = JSONObject().put("event_name", event.eventName)
        .put("campaign_id", event.campaignId).put("attributes", event.attributes).put("time", event.time)

    /** The reverse of [eventToJson]. */
    fun jsonToEvent(json: JSONObject): TestInAppEvent = TestInAppEvent(json.getString("event_name"),
        json.optString("campaign_id").ifEmpty { null }, json.optJSONObject("attributes") ?: JSONObject(), json.getLong("time"))

    /** A batch's payload: the campaign, its path when the session began and now, and the events. */
    fun toCampaignPath(data: SyncRequestData): CampaignPath = CampaignPath(JSONObject()
        .put("campaign_id", data.campaignId)
        .put("campaign_path", data.campaignPath?.jsonObject)
        .put("current_campaign_path", data.currentCampaignPath?.jsonObject)
        .put("events", JSONArray(data.events.map { eventToJson(it) })))
}
