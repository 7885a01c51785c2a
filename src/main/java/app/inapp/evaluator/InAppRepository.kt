package app.inapp.evaluator

import android.content.Context
import batch.SyncBatch
import campaign.CampaignState
import campaign.InAppCampaignWrapper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.PlatformInfo
import common.DeviceType
import common.ErrorResult
import common.ParseResult
import common.SuccessResult
import helper.CoreHelper
import inapp.InAppApiManager
import inapp.InAppResponseParser
import model.CampaignMetaRequest
import model.CampaignPayload
import model.CampaignRequest
import model.CampaignSyncConfig
import model.GlobalState
import model.StatsRequest
import model.TestInAppEvent
import network.SuccessResponse
import parser.CampaignParser
import trigger.model.ModuleType
import evaluator.RequestHelper
import json.CampaignPath
import org.json.JSONObject
import types.EvaluationResult
import utils.CampaignPriorityHelper
import utils.CoreUtils

/**
 * One instance's in-app data: the live campaigns of the last meta sync with their display state,
 * the test campaign being tried, and the delivery stats still to send. It syncs, fetches and
 * uploads through the in-app API.
 */
internal class InAppRepository(private val sdkInstance: SdkInstance) {
    private val tag = "InApp_9.1.1_InAppRepository"
    private val api get() = InAppApiManager(sdkInstance, emptyMap())
    private val parser get() = InAppResponseParser(sdkInstance)
    private var campaigns: List<InAppCampaignWrapper> = emptyList()
    private var syncConfig: CampaignSyncConfig? = null
    private var lastShowTime = 0L
    private var testInAppSession: TestInAppSession? = null
    private var testInAppCampaign: InAppCampaignWrapper? = null
    private val testInAppEvents = mutableListOf<TestInAppEvent>()

    fun getCampaigns(): List<InAppCampaignWrapper> = campaigns

    /** The stored campaign of the last meta sync, as the backend sent it. */
    fun getCampaign(campaignId: String): JSONObject? =
        campaigns.firstOrNull { it.campaignMeta().campaignId() == campaignId }?.campaignMeta()?.json

    fun isMetaSynced(): Boolean = syncConfig != null

    fun isMetaSyncCompleted(): Boolean = isMetaSynced()

    /** Takes the campaigns of the last meta sync that the store keeps, while none are synced. */
    fun updateInAppCache(store: TestInAppDataStore) {
        if (!isMetaSynced()) campaigns = store.storedCampaigns()
    }

    fun syncConfig(): CampaignSyncConfig? = syncConfig

    fun globalState(): GlobalState = GlobalState((syncConfig?.minDelayBetweenInApps ?: 0) * 1000, lastShowTime,
        CampaignPriorityHelper.currentTime())

    fun testInAppSession(): TestInAppSession? = testInAppSession

    /** Fetches the live campaigns; keeps them, with the display state of those kept before. */
    fun syncMeta(context: Context): ParseResult {
        val request = CampaignMetaRequest(uniqueId(context), SDK_VERSION, PLATFORM, "9.1.1",
            CoreUtils.hasPushPermission(context), DeviceType.MOBILE)
        val result = parser.parseCampaignMeta(api.fetchCampaignMeta(request))
        if (result is SuccessResult) {
            val config = result.data as CampaignSyncConfig
            val states = campaigns.associate { it.campaignMeta().campaignId() to it.campaignState() }
            campaigns = config.campaigns.map {
                InAppCampaignWrapper(it.campaignMeta(), states[it.campaignMeta().campaignId()] ?: it.campaignState())
            }
            syncConfig = config
            TestInAppDataStore(context, sdkInstance).storeCampaigns(config.campaigns)
        }
        return result
    }

    /** A live campaign's payload. */
    fun fetchCampaign(context: Context, campaignId: String): ParseResult =
        parser.parseCampaignResponse(api.fetchCampaign(campaignRequest(context, campaignId)))

    /**
     * A test campaign's payload; a test campaign fetched starts its test session (with the
     * campaign's meta and its trigger path now), and the test events waiting for it are processed.
     */
    fun fetchTestCampaign(context: Context, campaignId: String): ParseResult {
        val response = api.fetchTestCampaign(campaignRequest(context, campaignId))
        val result = parser.parseTestCampaignResponse(response)
        if (result is SuccessResult) {
            testInAppCampaign = runCatching { CampaignParser().campaignFromJson(JSONObject((response as SuccessResponse).payload)) }.getOrNull()
            testInAppSession = TestInAppSession(campaignId, CampaignPriorityHelper.currentTime(),
                RequestHelper.getCampaignPath(context, sdkInstance, ModuleType.IN_APP, campaignId)?.let { CampaignPath(it) })
            InAppModuleProvider.testInAppProcessor(sdkInstance).processPendingTestInAppEvents()
        }
        return result
    }

    fun getTestInAppSession(): TestInAppSession? = testInAppSession

    fun getTestInAppCampaign(): InAppCampaignWrapper? = testInAppCampaign

    /** Ends the test session. */
    fun clearTestInAppSession() {
        testInAppSession = null
        testInAppCampaign = null
    }

    @Synchronized
    fun addTestInAppEvent(event: TestInAppEvent) {
        testInAppEvents.add(event)
    }

    @Synchronized
    fun getTestInAppEvents(): Collection<TestInAppEvent> = testInAppEvents.toList()

    @Synchronized
    fun clearTestInAppEvents() = testInAppEvents.clear()

    /** Records a campaign shown: its count and time, and the time of the last in-app. */
    fun updateCampaignShown(campaignId: String) {
        val now = CampaignPriorityHelper.currentTime()
        lastShowTime = now
        campaigns = campaigns.map {
            if (it.campaignMeta().campaignId() != campaignId) it
            else InAppCampaignWrapper(it.campaignMeta(), CampaignState(it.campaignState().showCount() + 1, now))
        }
    }

    /** Records why a campaign could not be delivered. */
    fun logDeliveryFailure(payload: CampaignPayload, reason: String) {
        InAppModuleProvider.getDeliveryLoggerForInstance(sdkInstance)
            .logFailure(payload.campaignId(), reason, CampaignPriorityHelper.currentTimestamp())
        inapp.test.TestInAppEventHelper.trackDeliveryFailure(sdkInstance, reason, payload.campaignId())
    }

    fun updateEvaluationResult(campaigns: List<InAppCampaignWrapper>, result: EvaluationResult) {
        val logger = InAppModuleProvider.getDeliveryLoggerForInstance(sdkInstance)
        campaigns.forEach { logger.logEvaluationResult(it, result) }
    }

    /** Uploads the delivery stats kept; they are dropped once the backend has them. */
    fun sendStats(context: Context): ParseResult {
        val logger = InAppModuleProvider.getDeliveryLoggerForInstance(sdkInstance)
        val stats = logger.stats()
        if (stats.length() == 0) return SuccessResult(true)
        val request = StatsRequest(SyncBatch(payload = JSONObject().put("campaigns", stats)), "9.1.1", uniqueId(context),
            SDK_VERSION, PLATFORM)
        val result = parser.parseEventRespose(api.uploadStats(request))
        if (result !is ErrorResult) logger.clear()
        return result
    }

    /**
     * Shows the first of the triggered campaigns (in the given order) that may show now: its
     * payload is fetched and handed to the view handler.
     */
    fun saveTriggeredCampaigns(context: Context, triggered: Map<InAppCampaignWrapper, payload.CampaignPayload>) {
        val campaign = CampaignEvaluator(sdkInstance).evaluateSingleCampaignList(triggered.keys.toList(), globalState(),
            null, context) ?: return
        val result = fetchCampaign(context, campaign.campaignMeta().campaignId())
        if (result is SuccessResult) {
            InAppModuleProvider.moduleFor(sdkInstance).viewHandler.show(context, result.data as CampaignPayload)
        } else {
            sdkInstance.logger.log(1) { "$tag saveTriggeredCampaigns() : payload not fetched: ${(result as ErrorResult).message}" }
        }
    }

    private fun campaignRequest(context: Context, campaignId: String) =
        CampaignRequest(campaignId, uniqueId(context), SDK_VERSION, PLATFORM, DeviceType.MOBILE)

    private fun uniqueId(context: Context) = CoreHelper.uniqueId(context, sdkInstance) ?: ""

    companion object {
        const val SDK_VERSION = 91100
        val PLATFORM = PlatformInfo("ANDROID", null)
    }
}

/**
 * A test campaign being tried on this device, since startTime (ms), with the campaign's trigger
 * path when it began.
 */
class TestInAppSession(val campaignId: String?, val startTime: Long, val campaignPath: CampaignPath? = null)

/**
 * The in-app repository of each instance.
 */
internal class InAppRepositoryProvider {
    private val repositories = java.util.WeakHashMap<SdkInstance, InAppRepository>()

    /** The instance's repository; an instance made again for its app id starts a new one. */
    @Synchronized
    fun getRepository(sdkInstance: SdkInstance): InAppRepository =
        repositories.getOrPut(sdkInstance) { InAppRepository(sdkInstance) }

    fun getCampaignRepository(context: Context, sdkInstance: SdkInstance): InAppRepository = getRepository(sdkInstance)

    fun getStateRepository(sdkInstance: SdkInstance): InAppRepository = getRepository(sdkInstance)

    fun getMetaRepository(sdkInstance: SdkInstance): InAppRepository = getRepository(sdkInstance)

    companion object {
        @JvmField
        val instance = InAppRepositoryProvider()
    }
}
