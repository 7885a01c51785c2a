package inapp.test

import app.inapp.evaluator.InAppModuleProvider
import campaign.InAppCampaignWrapper
import com.moengage.core.internal.model.SdkInstance
import java.util.Collections
import model.TestInAppEvent
import model.TestInAppEventTrackingData
import repository.TestInAppStateRepository
import task.TaskJob
import utils.CampaignPriorityHelper

/**
 * Checks test in-app events against the current test session and campaign, then stores the
 * accepted ones in the state repository. Events that arrive while isTerminating() is true, or before the
 * campaign is known, are held here and replayed by processPendingTestInAppEvents.
 */
internal class TestInAppEventProcessor(private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.1.1_TestInAppEventProcessor"

    /**
     * Synchronized list, because the job thread adds to it inside processTestInAppEvent while
     * processPendingTestInAppEvents reads and clears it under the list's own lock, not the
     * instance monitor.
     */
    private val testInAppEventTrackingDataCache = Collections.synchronizedList(
        mutableListOf<TestInAppEventTrackingData>(),
    )

    /**
     * Only these names need campaign meta to be judged. Any other event name passes
     * shouldTrackTestInAppEvent even with a null campaign.
     */
    private val triggerEventNames = setOf(
        "TRIGGER_TEST_INAPP_EVENT_TRIGGERED",
        "SHOW_NUDGE_TRIGGERED",
        "SHOW_SELF_HANDLED_TRIGGERED",
        "SHOW_INAPP_TRIGGERED",
    )

    internal fun trackTestInAppEvent(testInAppEventTrackingData: TestInAppEventTrackingData) {
        sdkInstance.logger.log { "$tag trackTestInAppEvent() : Track test InApp event if required" }
        sdkInstance.taskHandler.submitTask(TaskJob("TEST_IN_APP_EVENT_PROCESS_JOB", false) {
            processTestInAppEvent(testInAppEventTrackingData)
        })
    }

    internal fun processPendingTestInAppEvents() {
        sdkInstance.logger.log { "$tag processPendingTestInAppEvents() : Processing Pending Test InApp Events" }

        // Copy and clear under the list's lock, so no event cached in between is lost. Events that
        // get cached again during replay land in the emptied list, not in the list being iterated.
        val pendingEvents = synchronized(testInAppEventTrackingDataCache) {
            testInAppEventTrackingDataCache.toList().also { testInAppEventTrackingDataCache.clear() }
        }

        pendingEvents.forEach { eventData ->
            trackTestInAppEvent(eventData)
        }
    }

    /**
     * Holds the instance monitor, so only one event is checked and stored at a time.
     */
    @Synchronized
    internal fun processTestInAppEvent(testInAppEventTrackingData: TestInAppEventTrackingData) {
        try {
            sdkInstance.logger.log { "$tag processTestInAppEvent(): Trying to Track Test InApp Event: $testInAppEventTrackingData" }

            val stateManager = InAppModuleProvider.inAppStateManager(sdkInstance)
            val dataStateRepository = InAppModuleProvider.testInAppStateRepository(sdkInstance)

            // If Test InApp Session is Null, Return
            if (dataStateRepository.getTestInAppSession() == null) {
                sdkInstance.logger.log { "$tag processTestInAppEvent(): Test InApp Session Not found, returning" }
                // Without a session the event is dropped, not cached.
                return
            }

            // If Termination In-Progress, cache and return
            if (stateManager.isTerminating()) {
                sdkInstance.logger.log { "$tag processTestInAppEvent(): Session Termination in Progress, Adding Event to Cache" }
                testInAppEventTrackingDataCache.add(testInAppEventTrackingData)
                return
            }

            val campaign = dataStateRepository.getTestInAppCampaign()

            // If Meta Not Found, cache and return
            if (campaign == null && triggerEventNames.contains(testInAppEventTrackingData.eventName)) {
                sdkInstance.logger.log { "$tag processTestInAppEvent(): TestInAppCampaign Meta Not found, adding it to cache" }
                testInAppEventTrackingDataCache.add(testInAppEventTrackingData)
                return
            }

            // Check for Valid Campaign Types.
            if (!shouldTrackTestInAppEvent(testInAppEventTrackingData, campaign)) {
                sdkInstance.logger.log { "$tag processTestInAppEvent(): TestInAppEvent cannot be tracked for campaign type" }
                return
            }

            // if session expired, return
            if (stateManager.isSessionExpired(dataStateRepository.getTestInAppSession())) {
                sdkInstance.logger.log { "$tag processTestInAppEvent(): TestInApp Session is Expired, Returning. " }
                return
            }

            storeDataPoint(testInAppEventTrackingData, dataStateRepository)

            sdkInstance.logger.log { "$tag processTestInAppEvent(): Test InApp Event Successfully Tracked, $testInAppEventTrackingData " }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag trackTestInAppEvent(): " }
        }
    }

    /**
     * Show events need a "general" campaign of the matching inAppType. The test trigger needs a
     * "smart" campaign, and a null campaign yields false.
     */
    private fun shouldTrackTestInAppEvent(event: TestInAppEventTrackingData, cwrapper: InAppCampaignWrapper?): Boolean {
        sdkInstance.logger.log { "$tag shouldTrackTestInAppEvent(): Evaluating TestInApp Event : $event" }
        return when (event.eventName) {
            "SHOW_NUDGE_TRIGGERED" ->
                cwrapper != null && cwrapper.category == "general" && cwrapper.campaign.inAppType == "NON_INTRUSIVE"

            "SHOW_SELF_HANDLED_TRIGGERED" ->
                cwrapper != null && cwrapper.category == "general" && cwrapper.campaign.inAppType == "SELF_HANDLED"

            "SHOW_INAPP_TRIGGERED" ->
                cwrapper != null && cwrapper.category == "general" && (cwrapper.campaign.inAppType == "POP_UP" || cwrapper.campaign.inAppType == "FULL_SCREEN")

            "TRIGGER_TEST_INAPP_EVENT_TRIGGERED" -> cwrapper?.category == "smart"

            else -> true
        }
    }

    private fun storeDataPoint(
        testInAppEventData: TestInAppEventTrackingData,
        dataStateRepository: TestInAppStateRepository
    ) {
        sdkInstance.logger.log { "$tag storeDataPoint() : Track Test InApp Event -  $testInAppEventData" }
        dataStateRepository.addTestInAppEvent(
            TestInAppEvent(
                testInAppEventData.eventName,
                testInAppEventData.campaign.campaignId,
                testInAppEventData.attributes,
                CampaignPriorityHelper.currentTime()
            )
        )
    }
}
