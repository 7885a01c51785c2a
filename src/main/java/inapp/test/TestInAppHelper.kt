/*
 * Moves test in-app events from the in-memory repository into stored data points, groups them with
 * campaign path data into sync batches, and sends those batches through the data store.
 * batchAndSyncData runs createAndSaveBatches then syncData unless a session termination is in
 * progress, while syncAndTerminateSession runs the same two steps with the terminating flag set
 * and then clears the session. createAndSaveBatches and syncData share one lock, so within an
 * instance batching and sending never overlap, and lastSyncedCampaignPath, written only under that
 * lock, lets a batch be made with no events when the campaign path has changed.
 */
package inapp.test

import android.content.Context
import app.inapp.evaluator.InAppModuleProvider
import app.inapp.evaluator.InAppUtils
import app.inapp.evaluator.TestInAppDataUtils
import batch.BatchedEventData
import batch.SyncBatch
import com.moengage.core.internal.model.SdkInstance
import common.ErrorResult
import exception.SdkDisabledException
import json.CampaignPath
import json.JsonObjectBuilder
import json.JsonValueFactory
import model.SyncRequestData
import org.json.JSONObject
import parser.CampaignPathParser
import evaluator.RequestHelper
import trigger.model.ModuleType
import session.SessionTerminationMeta
import utils.CampaignPriorityHelper
import utils.CoreUtils

internal class TestInAppHelper(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.1.1_TestInAppHelper"

    /**
     * Path stored with the last batch that was inserted. It starts null, so the first readable
     * current path counts as changed and produces a batch even with no events; it is only updated
     * after insertBatch succeeds.
     */
    private var lastSyncedCampaignPath: CampaignPath? = null

    /**
     * Held by syncData and createAndSaveBatches. writeEventsToStorage runs under it when called
     * from createAndSaveBatches, but not when called directly.
     */
    private val lock = Any()

    internal fun batchAndSyncData(context: Context) {
        try {
            sdkInstance.logger.log { "$tag batchAndSyncData(): Batch and Sync Test InApp Data" }
            val stateManager = InAppModuleProvider.inAppStateManager(sdkInstance)
            // While terminating, syncAndTerminateSession does the batching and syncing itself, so
            // this path backs off instead of running the same work again.
            if (stateManager.isTerminating()) {
                sdkInstance.logger.log { "$tag writeEventsToStorage() : TestInApp Session Termination in Progress,Returning" }
                return
            }
            createAndSaveBatches(context)
            syncData(context)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag batchAndSyncData(): " }
        }
    }

    internal fun writeEventsToStorage(context: Context) {
        try {
            sdkInstance.logger.log { "$tag writeEventsToStorage() : Writing Events to Storage" }
            val dataStateRepository = InAppModuleProvider.testInAppStateRepository(sdkInstance)
            // With no session or no campaign id, nothing is written and the in-memory events stay
            // in the repository.
            val campaignId = dataStateRepository.getTestInAppSession()?.campaignId?: return
            val storage = InAppModuleProvider.inAppDataStore(context, sdkInstance)
            // Move the in-memory events into storage
            val events = dataStateRepository.getTestInAppEvents().toList()
            dataStateRepository.clearTestInAppEvents()
            events.forEach {
                // Each event is stored as its JSON text under the session's campaign id, with its
                // time converted by toTimestamp.
                val time = CampaignPriorityHelper.toTimestamp(it.time)
                val batchedEventData = BatchedEventData(-1,campaignId, time, TestInAppDataUtils.eventToJson(it).toString())
                storage.insertDataPoint(batchedEventData)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag writeEventsToStorage(): " }
        }
    }

    /**
     * Returns true only once the store has no batches left. Returns false when the SDK is
     * disabled, a batch sync gives an ErrorResult, or anything throws.
     */
    internal fun syncData(context: Context): Boolean {
        synchronized(lock) {
            try {
                if (!InAppUtils.isSdkEnabled(context, sdkInstance)) {
                    return false
                }
                sdkInstance.logger.log { "$tag syncData() : Sync TestInApp Data" }
                val storage = InAppModuleProvider.inAppDataStore(context, sdkInstance)
                while (true) {
                    // Works through at most 100 batches per fetch and fetches again until none
                    // remain.
                    val batches = storage.getSyncBatches(100)
                    if (batches.isEmpty()) {
                        sdkInstance.logger.log { "$tag syncData() : Nothing found to send." }
                        return true
                    }

                    for (batch in batches) {
                        sdkInstance.logger.log { "$tag syncData() : Syncing batch, batch-id: ${batch.batchId}" }
                        // A batch is deleted only after its result is not an ErrorResult. A failed
                        // batch stays stored for a later call, and the batches after it in the
                        // same fetch are not tried.
                        val result = storage.syncBatch(context,batch.batchId, batch.payload, buildRequestMeta())
                        if (result is ErrorResult) {
                            sdkInstance.logger.log(1) { "$tag syncData() : Batch Syncing Failed, returning" }
                            return false
                        }
                        storage.deleteBatch(batch)
                    }
                }
            } catch (e: Throwable) {
                // A disabled SDK or account is logged without a stack trace; any other error is
                // logged with it.
                if (e is SdkDisabledException) {
                    sdkInstance.logger.log(1) { "$tag syncData() : Account or SDK Disabled." }
                } else {
                    sdkInstance.logger.log(1, e) { "$tag syncData() : " }
                }
            }
            return false
        }
    }

    /**
     * Meta sent with every batch. It is rebuilt per batch, so request_time is the time of that
     * send.
     */
    private fun buildRequestMeta(): CampaignPath {
        val payload = JsonObjectBuilder()
        payload.put("appState", JsonValueFactory.from(CoreUtils.appState()))
        payload.put("request_time", JsonValueFactory.from(CampaignPriorityHelper.currentTime()))
        return payload.build()
    }

    /**
     * The session comes from storage, not from the repository, and in-memory events are flushed to
     * storage first so they are batched too. Each pass takes up to 100 rows, inserts them as one
     * batch, then deletes them. The loop stops when no rows remain and the path is unchanged, or
     * on a failure.
     */
    internal fun createAndSaveBatches(context: Context) {
        synchronized(lock) {
            try {
                if (!InAppUtils.isSdkEnabled(context,sdkInstance)) {
                    return
                }

                sdkInstance.logger.log { "$tag createAndSaveBatches() : Create batches for TestInApp Data" }
                val storage = InAppModuleProvider.inAppDataStore(context, sdkInstance)
                val session = storage.getTestInAppSession() ?: run {
                    sdkInstance.logger.log { "createAndSaveBatches() : Test InApp Meta is Null" }
                    return
                }
                // Write pending events to storage
                writeEventsToStorage(context)

                while (true) {
                    val rows = storage.getBatchedEvents(100)
                    // The path is read again on every pass. Example: 250 rows give batches of 100,
                    // 100 and 50, and the fourth pass finds no rows. Because
                    // lastSyncedCampaignPath now equals the path, that pass returns unless the
                    // path changed in between.
                    val currentCampaignPathJson = fetchCampaignPath(context,session.campaignId)
                    val currentCampaignPath = if (currentCampaignPathJson != null) CampaignPathParser.parse(currentCampaignPathJson) else null
                    // With no rows but a changed path, the code below inserts a batch with an
                    // empty event list that carries the new path. lastSyncedCampaignPath is then
                    // updated, so the next pass returns.
                    if (rows.isEmpty()) {
                        if (hasCampaignPathChanged(lastSyncedCampaignPath, currentCampaignPath)) {
                            sdkInstance.logger.log { "createAndSaveBatches() : No events but campaign path changed, create batch" }
                        } else {
                            sdkInstance.logger.log { "createAndSaveBatches() : No events and campaign path not changed, returning" }
                            return
                        }
                    }
                    // Each batch carries both the session's own campaignPath and the freshly read
                    // current path, which may be null.
                    val batchData = SyncRequestData(session.campaignId, session.campaignPath, rows.map { TestInAppDataUtils.jsonToEvent(JSONObject(it.eventData)) }, currentCampaignPath)
                    val requestPath = TestInAppDataUtils.toCampaignPath(batchData)
                    val insertionTime = CoreUtils.currentUtcTime()
                    val result = storage.insertBatch(SyncBatch(-1, requestPath, insertionTime))
                    // -1L means the insert failed. The rows and the last synced path are kept, so
                    // they are batched again on a later call.
                    if (result == -1L) {
                        sdkInstance.logger.log(1) { "$tag createAndSaveBatches() : Error writing batch" }
                        return
                    }
                    lastSyncedCampaignPath = currentCampaignPath
                    sdkInstance.logger.log { "createAndSaveBatches() : Updated Last Synced Campaign Path: $lastSyncedCampaignPath" }
                    // Rows are deleted only after their batch is stored. If deletion fails, the
                    // rows remain and can be batched again on a later call.
                    val deletedRows = storage.deleteDataPoints(rows)
                    if (deletedRows == -1L) {
                        sdkInstance.logger.log(1) { "$tag createAndSaveBatches() : Error deleting data points" }
                        return
                    }
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(1, t) { "$tag createAndSaveBatches() : " }
            }
        }
    }

    private fun fetchCampaignPath(context: Context, id: String?):JSONObject? {
        return RequestHelper.getCampaignPath(context, sdkInstance, ModuleType.IN_APP, id)
    }

    /**
     * A null current path counts as unchanged, so no empty batch is made when the path can't be
     * read. A null last path with a readable current path counts as changed. Otherwise
     * areCampaignPathsEqual decides.
     */
    private fun hasCampaignPathChanged(
        lastSyncedCampaignPath: CampaignPath?,
        currentCampaignPath: CampaignPath?
    ): Boolean {
        sdkInstance.logger.log { "hasCampaignPathChanged() : CurrentCampaignPath: $currentCampaignPath" }
        return when {
            // Handle the case where the currentCampaignPath is null
            currentCampaignPath == null -> {
                // Nothing to compare, treat as unchanged
                false
            }
            // Handle the case where lastSyncedCampaignPath is null
            lastSyncedCampaignPath == null -> {
                sdkInstance.logger.log { "hasCampaignPathChanged() : lastSyncedCampaignPath is Null" }
                // No previous state to compare with. Treat as changed.
                true
            }
            // Compare the current and last synced campaign paths
            else -> {
                !InAppUtils.areCampaignPathsEqual(currentCampaignPath, lastSyncedCampaignPath)
            }
        }
    }



    /**
     * Termination is tracked before batching and syncing. setTerminating(false) and
     * processPendingEvents always run in finally, whether the sync succeeded or not.
     */
    internal fun syncAndTerminateSession(context: Context, sessionTerminationMeta: SessionTerminationMeta) {
        try {
            sdkInstance.logger.log { "$tag syncAndTerminateSession(): Sync And Terminate TestInApp Session" }
            TestInAppEventHelper.trackSessionTermination(sdkInstance, sessionTerminationMeta.data)
            // While this flag is set, batchAndSyncData returns early and TestInAppEventProcessor
            // caches incoming events instead of storing them.
            InAppModuleProvider.inAppStateManager(sdkInstance).setTerminating(true)
            // Called directly rather than through batchAndSyncData, which returns early while isTerminating()
            // is true.
            createAndSaveBatches(context)
            syncData(context)
            val storage = InAppModuleProvider.inAppDataStore(context, sdkInstance)
            val stateManager = InAppModuleProvider.inAppStateManager(sdkInstance)
            // The result of syncData is not checked, so the session is cleared whether or not
            // every batch was sent.
            stateManager.clearSession()
            // The session is read after clearSession(), only for the log line.
            val session = storage.getTestInAppSession()
            sdkInstance.logger.log { "$tag syncAndTerminateSession() : Test InApp Session Terminated for ${session?.campaignId}" }
            // Runs after clearSession, so it follows the cleared session state.
            stateManager.syncMeta(context)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag syncAndTerminateSession(): " }
        } finally {
            val stateManager = InAppModuleProvider.inAppStateManager(sdkInstance)
            stateManager.setTerminating(false)
            // Runs only after the flag is cleared, so events held back during termination are
            // handled normally instead of being cached again.
            stateManager.processPendingEvents(context,sessionTerminationMeta)
        }

    }
}
