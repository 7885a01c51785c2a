/*
 * Reports test in-app lifecycle events for an SDK instance by building TestInAppEventTrackingData
 * with the common meta from InAppUtils and passing it to the instance's event tracker. Most
 * methods log and go through trackTestInAppEvent, which sends at once. The two evaluation
 * callbacks queue their event instead and then ask the in-app controller to show the test in-app.
 * Several methods first read the repository's test in-app session and do nothing unless its
 * campaign id matches the campaign in question. trackActivityLaunch does its work on the
 * TaskManager executor across every registered instance.
 */
package inapp.test

import model.InAppPosition
import trigger.TriggerEventData
import task.TaskManager
import android.content.Context
import app.core.InstanceRegistry
import app.inapp.evaluator.InAppModuleProvider
import app.inapp.evaluator.InAppUtils
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import session.SessionTerminationType
import testinapp.TestInAppEventTrackingData
import testinapp.TestInAppPayload

internal object TestInAppEventHelper {

    /**
     * Prefix put at the start of every log message from this helper.
     */
    private fun tag(): String = "InApp_9.1.1_TestInAppEventHelper"

    fun trackInAppShown(sdkInstance: SdkInstance, campaignId: String) {
        val repository = InAppModuleProvider.repository(sdkInstance)
        // takeIf yields null on a mismatch and the elvis returns, so a missing session, a null
        // session campaign id or a different id all skip tracking; for example, session "c1" with
        // campaignId "c2" sends nothing.
        repository.testInAppSession()?.campaignId?.takeIf { it == campaignId } ?: return

        sdkInstance.logger.log { "${tag()} trackInAppShownEvent(): Track InApp Shown Event - $campaignId" }
        trackTestInAppEvent(
            sdkInstance,
            TestInAppEventTrackingData(
                eventName = "TEST_INAPP_SHOWN",
                commonMeta = InAppUtils.commonMeta(sdkInstance)
            )
        )
    }

    fun trackSessionChanged(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "${tag()} trackSessionChangedEvent(): " }
        trackTestInAppEvent(
            sdkInstance,
            TestInAppEventTrackingData(
                eventName = "MOE_USER_SESSION_CHANGED",
                commonMeta = InAppUtils.commonMeta(sdkInstance)
            )
        )
    }

    /**
     * Tracks no matter which campaign the test session holds; the reason is sent as the enum
     * constant's name in lower case.
     */
    fun trackSessionTermination(sdkInstance: SdkInstance, sessionTerminationType: SessionTerminationType) {
        sdkInstance.logger.log { "${tag()} trackSessionTerminationEvent(): Session Termination Reason $sessionTerminationType" }
        val testInAppPayload = TestInAppPayload()
        testInAppPayload.put("reason", sessionTerminationType.name.lowercase())
        trackTestInAppEvent(
            sdkInstance,
            TestInAppEventTrackingData(
                eventName = "TEST_INAPP_SESSION_TERMINATED",
                testInAppPayload = testInAppPayload,
                commonMeta = InAppUtils.commonMeta(sdkInstance),
            )
        )
    }

    fun trackShowInAppCalled(sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "${tag()} trackShowInAppCalledEvent(): " }
        trackTestInAppEvent(
            sdkInstance,
            TestInAppEventTrackingData(
                eventName = "SHOW_INAPP_TRIGGERED",
                commonMeta = InAppUtils.commonMeta(sdkInstance)
            )
        )
    }

    fun trackShowNudge(sdkInstance: SdkInstance, position: InAppPosition) {
        sdkInstance.logger.log {
            "${tag()} trackShowNudgeEvent(): $position"
        }
        val testInAppPayload = TestInAppPayload()
        // The position goes in as its enum name unchanged, unlike the lower-cased termination
        // reason above.
        testInAppPayload.put("position", position.name)
        trackTestInAppEvent(
            sdkInstance,
            TestInAppEventTrackingData(
                eventName = "SHOW_NUDGE_TRIGGERED",
                testInAppPayload = testInAppPayload,
                commonMeta = InAppUtils.commonMeta(sdkInstance)
            )
        )
    }

    /**
     * Shared send path: logs the data and calls sendEvent right away, whereas the evaluation
     * callbacks below use queueEvent.
     */
    fun trackTestInAppEvent(
        sdkInstance: SdkInstance,
        testInAppEventTrackingData: TestInAppEventTrackingData
    ) {
        sdkInstance.logger.log { "${tag()} trackTestInAppEvent(): $testInAppEventTrackingData" }
        InAppModuleProvider.eventTracker(sdkInstance).sendEvent(testInAppEventTrackingData)
    }

    fun trackActivityLaunch(context: Context) {
        // The work runs on the executor, so the caller returns before any cache update or event
        // happens.
        TaskManager.executor().execute {
            // One try wraps the whole loop, so a Throwable from one instance stops processing of
            // the instances after it and is only logged.
            try {
                InstanceRegistry.instances.values.forEach { sdkInstance ->
                    val state = InAppModuleProvider.metaSyncState(sdkInstance)
                    // While meta sync is incomplete, the repository's in-app cache is reloaded
                    // from this instance's data store before ACTIVITY_LAUNCHED is tracked.
                    if (!state.isMetaSyncCompleted()) {
                        sdkInstance.logger.log {
                            "${tag()} trackActivityLaunchEvent(): Meta sync is pending, Updating Test InAppCache"
                        }
                        val cache = InAppModuleProvider.inAppDataStore(context, sdkInstance)
                        InAppModuleProvider.repository(sdkInstance).updateInAppCache(cache)
                    }
                    sdkInstance.logger.log { "${tag()} trackActivityLaunchEvent(): Activity Launched" }
                    trackTestInAppEvent(
                        sdkInstance,
                        TestInAppEventTrackingData(
                            eventName = "ACTIVITY_LAUNCHED",
                            commonMeta = InAppUtils.commonMeta(sdkInstance)
                        )
                    )
                }
            } catch (e: Throwable) {
                Logger.log(1, e) { "${tag()} trackActivityLaunchEvent():" }
            }
        }
    }

    fun trackDeliveryFailure(sdkInstance: SdkInstance, reason: String, campaignId: String?) {
        // Without a test session nothing is tracked.
        val testInAppSession = InAppModuleProvider.repository(sdkInstance).testInAppSession() ?: return
        // Plain inequality on nullable values: a null campaignId passes only when the session's
        // campaign id is also null.
        if (testInAppSession.campaignId != campaignId) return
        sdkInstance.logger.log {
            "${tag()} trackDeliveryFunnelError(): Track Delivery Funnel Event for CampaignId:$campaignId" +
                    " ,Reason: $reason"
        }
        val testInAppPayload = TestInAppPayload()
        testInAppPayload.put("reason", reason)
        trackTestInAppEvent(
            sdkInstance,
            TestInAppEventTrackingData(
                eventName = "DELIVERY_FAILURE",
                testInAppPayload = testInAppPayload,
                commonMeta = InAppUtils.commonMeta(sdkInstance)
            )
        )
    }

    /**
     * Reacts only when the evaluated campaigns include the test session's campaign id; any other
     * map, or no session, returns quietly.
     */
    fun trackCampaignEvaluationSuccess(
        sdkInstance: SdkInstance,
        campaigns: Map<String, TriggerEventData>,
        context: Context
    ) {
        try {
            val repository = InAppModuleProvider.repository(sdkInstance)
            val testInAppSession = repository.testInAppSession() ?: return
            val campaignId = testInAppSession.campaignId ?: return
            if (campaigns.containsKey(campaignId)) {
                val eventTracker = InAppModuleProvider.eventTracker(sdkInstance)
                // The trigger event is queued with an empty payload before showTestInApp is
                // called, so it is not sent through trackTestInAppEvent.
                eventTracker.queueEvent(
                    TestInAppEventTrackingData(
                        eventName = "TRIGGER_TEST_INAPP_EVENT_TRIGGERED",
                        testInAppPayload = TestInAppPayload(),
                        commonMeta = InAppUtils.commonMeta(sdkInstance)
                    )
                )
                val inAppController = InAppModuleProvider.inAppController(sdkInstance)
                inAppController.showTestInApp(context)
            }
        } catch (e: Throwable) {
            // Failures from the repository, tracker or controller are logged at level 1 and not
            // rethrown.
            sdkInstance.logger.log(1, e) { "${tag()} onCampaignEvaluationSuccess(): " }
        }
    }

    fun trackConditionEvaluationFailure(
        sdkInstance: SdkInstance,
        campaigns: Map<String, TriggerEventData>,
        context: Context
    ) {
        try {
            val repository = InAppModuleProvider.repository(sdkInstance)
            val testInAppSession = repository.testInAppSession() ?: return
            val campaignId = testInAppSession.campaignId ?: return
            // The session campaign's trigger data supplies the payload; without a matching entry
            // the method logs and returns, so nothing is queued or shown.
            val triggerData = campaigns[campaignId] ?: run {
                sdkInstance.logger.log { "${tag()} onTriggerEvaluationFailed(): " }
                return
            }
            val testInAppPayload = TestInAppPayload()
            // The payload records the trigger's event name under "trigger_event" and its
            // attributes map under "event_attributes".
            testInAppPayload.put("trigger_event", triggerData.eventName())
            testInAppPayload.putMap("event_attributes", triggerData.attributes())
            val eventTracker = InAppModuleProvider.eventTracker(sdkInstance)
            eventTracker.queueEvent(
                TestInAppEventTrackingData(
                    eventName = "TRIGGER_TEST_INAPP_CONDITION_EVALUATION_FAIL",
                    testInAppPayload = testInAppPayload,
                    commonMeta = InAppUtils.commonMeta(sdkInstance)
                )
            )
            // The test in-app is shown after a condition failure too, just as in the success path.
            val inAppController = InAppModuleProvider.inAppController(sdkInstance)
            inAppController.showTestInApp(context)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "${tag()} onTriggerEvaluationFailed(): " }
        }
    }
}
