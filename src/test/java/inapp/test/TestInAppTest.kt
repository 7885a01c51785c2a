/*
 * Drives test in-app campaigns end to end against a local engagement backend. The backend serves a
 * campaign, the repository fetches it into a test session, event helpers and the processor record
 * funnel events, and the helper classes batch and upload them. SDK work runs on the instance's
 * task handler, so every read of stored events goes through settle first. The shared display
 * state's current activity is reset before and after each test, so an activity from one test does
 * not carry into the next.
 */
package inapp.test

import android.app.Activity
import android.os.Looper
import app.core.SdkInitializer
import app.inapp.evaluator.InAppModuleProvider
import backend.EngagementBackend
import batch.BatchedEventData
import com.google.gson.JsonParser
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.InAppDisplayState
import com.obrarel.ekyc110.R
import config.StorageConfig
import model.InAppPosition
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import session.SessionTerminationMeta
import session.SessionTerminationType
import testinapp.CommonMeta
import testinapp.TestInAppEventTrackingData
import trigger.TriggerEventData
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TestInAppTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: EngagementBackend
    private lateinit var sdkInstance: SdkInstance

    @Before
    fun initialise() {
        backend = EngagementBackend.start(context.getString(R.string.engagement_base_url))
        sdkInstance = SdkInitializer.initialise(context, StorageConfig("app-1"))
        InAppDisplayState.instance.setCurrentActivity(null)
    }

    @After
    fun leave() = InAppDisplayState.instance.setCurrentActivity(null)

    private fun serve(fields: String) {
        // Replaces the "test-1" campaign with one that expires a day after now (86_400_000 ms) and
        // carries the given extra fields; each call overwrites the previous campaign.
        backend.testCampaigns["test-1"] = JsonParser.parseString("""{"campaign_id": "test-1", "expiry_time":
            ${System.currentTimeMillis() + 86_400_000}, "inapp_type": "NATIVE", "primary_container": {}, $fields}""").asJsonObject
    }

    private fun settle() {
        // Posts a marker task and waits for it, twice, so work queued while the first marker
        // waited also gets a chance to run, then idles the main looper for posted UI work. A wait
        // that times out after 10 seconds is ignored, and the test carries on.
        repeat(2) {
            val done = CountDownLatch(1)
            sdkInstance.taskHandler.post { done.countDown() }
            done.await(10, TimeUnit.SECONDS)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun stored(): List<String> {
        settle()
        return InAppModuleProvider.repository(sdkInstance).getTestInAppEvents().map { it.eventName }
    }

    /**
     * Builds one list per upload request, holding that request's event names in order.
     */
    private fun uploaded(): List<List<String>> = backend.testInAppEvents.map { batch ->
        batch.getAsJsonArray("events").map { it.asJsonObject.get("event_name").asString }
    }

    @Test
    fun funnelEventsOfTheSessionsCampaignAreStoredAndUploaded() {
        serve("\"type\": \"NON_INTRUSIVE\", \"position\": \"TOP\", \"category\": \"general\"")
        Robolectric.buildActivity(Activity::class.java).setup()
        InAppModuleProvider.repository(sdkInstance).fetchTestCampaign(context, "test-1")
        InAppModuleProvider.moduleFor(sdkInstance).showTestInApp(context)
        TestInAppEventHelper.trackInAppShown(sdkInstance, "another")
        TestInAppEventHelper.trackSessionChanged(sdkInstance)
        TestInAppEventHelper.trackShowInAppCalled(sdkInstance)
        TestInAppEventHelper.trackShowNudge(sdkInstance, InAppPosition.TOP)
        TestInAppEventHelper.trackDeliveryFailure(sdkInstance, "IMP_SCREEN_CHANGED", "test-1")
        TestInAppEventHelper.trackDeliveryFailure(sdkInstance, "IMP_SCREEN_CHANGED", "another")
        TestInAppEventHelper.trackCampaignEvaluationSuccess(sdkInstance, mapOf("test-1" to TriggerEventData("ADD_TO_CART")), context)
        TestInAppEventHelper.trackConditionEvaluationFailure(sdkInstance,
            mapOf("test-1" to TriggerEventData("ADD_TO_CART", JSONObject().put("item", "book"))), context)
        // Seven names are expected from the calls above, and the same list is later expected,
        // unchanged, as the single uploaded batch.
        val expected = listOf("TEST_INAPP_SHOWN", "MOE_USER_SESSION_CHANGED", "SHOW_NUDGE_TRIGGERED", "DELIVERY_FAILURE",
            "TEST_INAPP_SHOWN", "TRIGGER_TEST_INAPP_CONDITION_EVALUATION_FAIL", "TEST_INAPP_SHOWN")
        assertEquals(expected, stored())
        val failure = InAppModuleProvider.repository(sdkInstance).getTestInAppEvents()
            .first { it.eventName == "TRIGGER_TEST_INAPP_CONDITION_EVALUATION_FAIL" }
        // The condition failure event keeps the trigger's attributes under event_attributes, here
        // item set to book.
        assertEquals("book", failure.attributes.getJSONObject("event_attributes").getString("item"))

        // batchAndSyncData sends everything in one request tagged with the campaign id and leaves
        // nothing stored afterwards.
        TestInAppHelper(sdkInstance).batchAndSyncData(context)
        assertEquals(listOf(expected), uploaded())
        assertEquals("test-1", backend.testInAppEvents[0].get("campaign_id").asString)
        assertTrue(stored().isEmpty())
    }

    @Test
    fun eventsAreBatchedByAHundredAndKeptUntilSent() {
        serve("\"category\": \"general\"")
        InAppModuleProvider.repository(sdkInstance).fetchTestCampaign(context, "test-1")
        val store = InAppModuleProvider.inAppDataStore(context, sdkInstance)
        // Inserts 250 events straight into the data store without going through the processor,
        // with times 0 to 249.
        repeat(250) {
            store.insertDataPoint(BatchedEventData(-1, "test-1", "t", JSONObject().put("event_name", "E$it")
                .put("campaign_id", "test-1").put("time", it.toLong()).toString()))
        }
        // The next request fails with 500. batchAndSyncData still splits the events into batches
        // of 100, 100 and 50, but it keeps all three batches and uploads nothing.
        backend.failNext(500)
        TestInAppHelper(sdkInstance).batchAndSyncData(context)
        assertTrue(uploaded().isEmpty())
        assertEquals(3, store.getSyncBatches(100).size)
        assertTrue(store.getBatchedEvents(100).isEmpty())

        // syncData sends only the batches already made, in order, and the store is empty
        // afterwards.
        TestInAppHelper(sdkInstance).syncData(context)
        assertEquals(listOf(100, 100, 50), uploaded().map { it.size })
        assertTrue(store.getSyncBatches(100).isEmpty())
    }

    @Test
    fun terminatingTheSessionTracksItAndSendsEverything() {
        serve("\"category\": \"general\"")
        InAppModuleProvider.repository(sdkInstance).fetchTestCampaign(context, "test-1")
        TestInAppEventHelper.trackSessionChanged(sdkInstance)
        settle()
        // Terminating adds a TEST_INAPP_SESSION_TERMINATED event carrying the reason, sends it in
        // the same request as the pending session event and clears the session.
        TestInAppHelper(sdkInstance).syncAndTerminateSession(context, SessionTerminationMeta(SessionTerminationType.SESSION_EXPIRED))
        settle()
        assertEquals(listOf(listOf("MOE_USER_SESSION_CHANGED", "TEST_INAPP_SESSION_TERMINATED")), uploaded())
        // The reason is the lower-case form of the termination type, session_expired for
        // SESSION_EXPIRED.
        assertEquals("session_expired", backend.testInAppEvents[0].getAsJsonArray("events")[1].asJsonObject
            .getAsJsonObject("attributes").get("reason").asString)
        assertNull(InAppModuleProvider.repository(sdkInstance).getTestInAppSession())
    }

    @Test
    fun theProcessorDropsOrHoldsEventsThatDoNotFitTheSession() {
        val processor = InAppModuleProvider.testInAppProcessor(sdkInstance)
        fun event(name: String) = TestInAppEventTrackingData(name, commonMeta = CommonMeta("test-1"))
        // No campaign has been fetched yet, so with no session this event is dropped rather than
        // held, and it never shows up later.
        processor.processTestInAppEvent(event("MOE_USER_SESSION_CHANGED"))
        assertTrue(stored().isEmpty())

        // A session whose campaign meta is missing holds the trigger events until the meta comes.
        backend.testCampaigns["test-1"] = JsonParser.parseString(
            """{"campaign_id": "test-1", "inapp_type": "NATIVE", "primary_container": {}}""").asJsonObject
        InAppModuleProvider.repository(sdkInstance).fetchTestCampaign(context, "test-1")
        processor.processTestInAppEvent(event("TRIGGER_TEST_INAPP_EVENT_TRIGGERED"))
        assertTrue(stored().isEmpty())
        // Serving the full campaign and fetching again releases the held trigger event into
        // storage.
        serve("\"category\": \"smart\", \"type\": \"POP_UP\"")
        InAppModuleProvider.repository(sdkInstance).fetchTestCampaign(context, "test-1")
        assertEquals(listOf("TRIGGER_TEST_INAPP_EVENT_TRIGGERED"), stored())

        // The campaign's category and type decide the show events.
        processor.processTestInAppEvent(event("SHOW_NUDGE_TRIGGERED"))
        processor.processTestInAppEvent(event("SHOW_INAPP_TRIGGERED"))
        // Both show events are dropped for a smart POP_UP campaign, leaving only the trigger
        // event.
        assertEquals(1, stored().size)

        val stateManager = InAppModuleProvider.inAppStateManager(sdkInstance)
        // While the state manager is terminating, incoming events are held rather than stored.
        stateManager.setTerminating(true)
        processor.processTestInAppEvent(event("MOE_USER_SESSION_CHANGED"))
        assertEquals(1, stored().size)
        stateManager.setTerminating(false)
        // processPendingTestInAppEvents stores the held event after the ones already stored.
        processor.processPendingTestInAppEvents()
        assertEquals(listOf("TRIGGER_TEST_INAPP_EVENT_TRIGGERED", "MOE_USER_SESSION_CHANGED"), stored())
    }
}
