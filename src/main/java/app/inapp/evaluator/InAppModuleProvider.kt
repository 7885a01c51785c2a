package app.inapp.evaluator

import android.content.Context
import campaign.InAppCampaignWrapper
import com.moengage.core.internal.model.SdkInstance
import inapp.test.TestInAppEventProcessor
import org.json.JSONArray
import org.json.JSONObject
import testinapp.TestInAppEventTrackingData
import types.EvaluationResult
import java.util.concurrent.ConcurrentHashMap

/**
 * The in-app module's parts, one set per SDK instance (an instance made again for its app id
 * gets new ones).
 */
internal object InAppModuleProvider {
    private val caches = java.util.WeakHashMap<SdkInstance, InAppCache>()
    private val deliveryLoggers = java.util.WeakHashMap<SdkInstance, DeliveryLogger>()
    private val controllers = java.util.WeakHashMap<SdkInstance, InAppController>()
    private val eventTrackers = java.util.WeakHashMap<SdkInstance, TestInAppEventTracker>()
    private val stateManagers = java.util.WeakHashMap<SdkInstance, TestInAppStateManager>()
    private val processors = java.util.WeakHashMap<SdkInstance, TestInAppEventProcessor>()

    @Synchronized
    fun getCacheForInstance(sdkInstance: SdkInstance): InAppCache = caches.getOrPut(sdkInstance) { InAppCache() }

    @Synchronized
    fun getDeliveryLoggerForInstance(sdkInstance: SdkInstance): DeliveryLogger =
        deliveryLoggers.getOrPut(sdkInstance) { DeliveryLogger() }

    /** The in-app module of the instance; the initializer creates it. */
    @Synchronized
    fun moduleFor(sdkInstance: SdkInstance): InAppController =
        controllers[sdkInstance] ?: throw IllegalStateException("No in-app module for ${sdkInstance.instanceMeta.instanceId}")

    fun inAppController(sdkInstance: SdkInstance): InAppController = moduleFor(sdkInstance)

    @Synchronized
    fun setModule(sdkInstance: SdkInstance, controller: InAppController) {
        controllers[sdkInstance] = controller
    }

    fun repository(sdkInstance: SdkInstance): InAppRepository = InAppRepositoryProvider.instance.getRepository(sdkInstance)

    fun repositoryFor(sdkInstance: SdkInstance): InAppRepository = repository(sdkInstance)

    fun metaSyncState(sdkInstance: SdkInstance): InAppRepository = repository(sdkInstance)

    fun testInAppStateRepository(sdkInstance: SdkInstance): InAppRepository = repository(sdkInstance)

    fun inAppDataStore(context: Context, sdkInstance: SdkInstance): TestInAppDataStore = TestInAppDataStore(context, sdkInstance)

    @Synchronized
    fun inAppStateManager(sdkInstance: SdkInstance): TestInAppStateManager =
        stateManagers.getOrPut(sdkInstance) { TestInAppStateManager(sdkInstance) }

    @Synchronized
    fun testInAppProcessor(sdkInstance: SdkInstance): TestInAppEventProcessor =
        processors.getOrPut(sdkInstance) { TestInAppEventProcessor(sdkInstance) }

    @Synchronized
    fun eventTracker(sdkInstance: SdkInstance): TestInAppEventTracker =
        eventTrackers.getOrPut(sdkInstance) { TestInAppEventTracker(testInAppProcessor(sdkInstance)) }
}

/**
 * What the in-app module keeps in memory: the campaigns whose display delay is running, by id.
 */
internal class InAppCache {
    private val scheduledDelayCampaigns = ConcurrentHashMap<String, Long>()

    fun scheduledDelayCampaigns(): MutableMap<String, Long> = scheduledDelayCampaigns
}

/**
 * Records what became of each campaign evaluated, for the stats upload: per campaign id, the
 * reasons it was not shown, each with its time.
 */
internal class DeliveryLogger {
    private val failures = LinkedHashMap<String, MutableList<Pair<String, String>>>()

    @Synchronized
    fun logCampaignsForEvaluation(campaigns: List<InAppCampaignWrapper>) {
        campaigns.forEach { failures.getOrPut(it.campaignMeta().campaignId()) { mutableListOf() } }
    }

    fun logEvaluationResult(campaign: InAppCampaignWrapper, result: EvaluationResult) {
        logFailureWithReason(campaign, result.name, utils.CampaignPriorityHelper.currentTimestamp())
    }

    fun logFailureWithReason(campaign: InAppCampaignWrapper, reason: String, timestamp: String) {
        logFailure(campaign.campaignMeta().campaignId(), reason, timestamp)
    }

    @Synchronized
    fun logFailure(campaignId: String, reason: String, timestamp: String) {
        failures.getOrPut(campaignId) { mutableListOf() }.add(reason to timestamp)
    }

    /** The reasons a campaign was not shown, in order. */
    @Synchronized
    fun failuresOf(campaignId: String): List<String> = failures[campaignId]?.map { it.first } ?: emptyList()

    /** The stats to upload: [{"campaign_id", "reasons": [{"reason", "timestamp"}]}] for campaigns with reasons. */
    @Synchronized
    fun stats(): JSONArray {
        val stats = JSONArray()
        failures.filterValues { it.isNotEmpty() }.forEach { (id, reasons) ->
            val list = JSONArray()
            reasons.forEach { list.put(JSONObject().put("reason", it.first).put("timestamp", it.second)) }
            stats.put(JSONObject().put("campaign_id", id).put("reasons", list))
        }
        return stats
    }

    @Synchronized
    fun clear() = failures.clear()
}

/**
 * Hands the test in-app events of the instance to its processor: a sent one is processed at once
 * (so a session's termination event is stored before the session's last upload), queued ones
 * with the next one sent.
 */
internal class TestInAppEventTracker(private val processor: TestInAppEventProcessor) {
    private val queued = mutableListOf<TestInAppEventTrackingData>()

    @Synchronized
    fun sendEvent(data: TestInAppEventTrackingData) {
        queued.forEach { processor.processTestInAppEvent(it) }
        queued.clear()
        processor.processTestInAppEvent(data)
    }

    @Synchronized
    fun queueEvent(data: TestInAppEventTrackingData) {
        queued.add(data)
    }
}
