/*
 * Exercises the in-app module against a local backend seeded with campaign meta, one live payload
 * and one test campaign. The tests cover meta sync, the path from a trigger to display, campaign
 * fetch parsing, stats upload and the video nudge builder. Each test calls start, because the new
 * instance selects the module, repository and trigger store that the assertions read. settle waits
 * for one round of the task handler and the main looper, so shown() reflects any display work a
 * trigger queued. The display state is shared across instances, so it is reset around every test.
 */
package app.inapp

import android.app.Activity
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.core.SdkInitializer
import app.inapp.evaluator.InAppModuleProvider
import backend.EngagementBackend
import com.google.gson.JsonParser
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.InAppDisplayState
import com.obrarel.ekyc110.R
import common.ErrorResult
import common.SuccessResult
import components.VideoComponent
import config.StorageConfig
import enums.DisplaySize
import enums.Orientation
import geometry.Dimension
import inapp.video.VideoNudgeBuilder
import model.InAppPosition
import model.NonIntrusivePayload
import model.TemplatePayload
import models.InAppWidget
import models.WidgetBuilderMeta
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import trigger.TriggerEventData
import trigger.model.ModuleType
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InAppTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Puts expiry one day after now, so the seeded campaigns stay unexpired while the tests run.
     */
    private val day = System.currentTimeMillis() + 86_400_000
    private lateinit var backend: EngagementBackend
    private lateinit var sdkInstance: SdkInstance

    @Before
    fun initialise() {
        backend = EngagementBackend.start(context.getString(R.string.engagement_base_url))
        // Seeds three campaigns. welcome is an HTML campaign triggered by ADD_TO_CART, broken has
        // only an id and is expected to be dropped by the sync, and nudge is a non-intrusive
        // native campaign with no trigger.
        backend.inAppMeta = JsonParser.parseString("""{"sync_interval": 900, "min_delay_btw_inapps": 30, "campaigns": [
            {"campaign_id": "welcome", "expiry_time": $day, "inapp_type": "HTML", "trigger": {"event_name": "ADD_TO_CART"}},
            {"campaign_id": "broken"},
            {"campaign_id": "nudge", "expiry_time": $day, "inapp_type": "NATIVE", "type": "NON_INTRUSIVE", "position": "TOP"}]}""").asJsonObject
        backend.campaignPayloads["welcome"] = JsonParser.parseString(
            """{"campaign_id": "welcome", "inapp_type": "HTML", "payload": "<p>Hi</p>"}""").asJsonObject
        // Test campaigns are served apart from live ones, and test-1 has an empty widget list.
        backend.testCampaigns["test-1"] = JsonParser.parseString("""{"campaign_id": "test-1", "inapp_type": "NATIVE",
            "type": "NON_INTRUSIVE", "position": "BOTTOM", "primary_container": {"widgets": []}}""").asJsonObject
        // Declares WebView support on the shadow package manager, so any code that checks for this
        // feature sees it as present.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        InAppDisplayState.instance.setCurrentActivity(null)
    }

    @After
    fun leave() = InAppDisplayState.instance.setCurrentActivity(null)

    /**
     * Calling start again with the same id replaces sdkInstance, so later helpers read the new
     * instance.
     */
    private fun start(appId: String): SdkInstance {
        sdkInstance = SdkInitializer.initialise(context, StorageConfig(appId))
        return sdkInstance
    }

    private fun settle() {
        val done = CountDownLatch(1)
        sdkInstance.taskHandler.post { done.countDown() }
        done.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives the campaign ids of everything the view handler recorded as shown, in recorded order.
     */
    private fun shown() = InAppModuleProvider.moduleFor(sdkInstance).viewHandler.shown.map { it.campaignId() }

    /**
     * Feeds a synthetic ADD_TO_CART event straight to the triggered in-app handler without
     * tracking an event.
     */
    private fun trigger() = SdkInitializer.getInAppModule(sdkInstance.instanceMeta.instanceId)!!.triggeredInAppHandler
        .showTriggeredInAppIfPossible(TriggerEventData("ADD_TO_CART", JSONObject().put("item", "book")))

    @Test
    fun metaSyncParsesTheCampaignsAndHandsTheTriggeredOnesToTheTriggerEngine() {
        start("app-1")
        InAppModuleProvider.moduleFor(sdkInstance).syncMeta(context)
        val repository = InAppModuleProvider.repository(sdkInstance)
        // The interval and minimum delay come straight from the meta JSON. Only welcome has a
        // trigger, so it is the only IN_APP campaign in the trigger store.
        assertEquals(900L, repository.syncConfig()!!.syncInterval)
        assertEquals(30L, repository.syncConfig()!!.minDelayBetweenInApps)
        assertEquals(listOf("welcome", "nudge"), repository.getCampaigns().map { it.campaignMeta().campaignId() })
        assertEquals(listOf("welcome"), SdkInitializer.getTriggerRepository("app-1")!!
            .getActiveCampaignsPathInfo(ModuleType.IN_APP).map { it.campaignId })
        // The live meta request carries the in-app version as a query parameter.
        assertTrue(backend.received.any { it.path == "v3/campaigns/inapp/live" && it.query.contains("inapp_ver=9.1.1") })
    }

    @Test
    fun aTriggeredCampaignIsShownOnTheAppAndWaitsForTheMetaSync() {
        start("app-1")
        InAppModuleProvider.moduleFor(sdkInstance).syncMeta(context)
        // With no activity in front, the trigger shows nothing, and the stats test records this
        // case as user-not-on-app.
        trigger()
        settle()
        assertTrue(shown().isEmpty())

        // Once an activity is set up, the same trigger displays welcome and its show count becomes
        // 1.
        Robolectric.buildActivity(Activity::class.java).setup()
        trigger()
        assertEquals(listOf("welcome"), shown())
        assertEquals(1L, InAppModuleProvider.repository(sdkInstance).getCampaigns()[0].campaignState().showCount())

        // Started again, the trigger store still has the campaign but the meta is not synced yet.
        start("app-1")
        trigger()
        assertTrue(shown().isEmpty())
        // The sync alone releases the pending trigger and shows welcome without another trigger
        // call.
        InAppModuleProvider.moduleFor(sdkInstance).syncMeta(context)
        assertEquals(listOf("welcome"), shown())
    }

    @Test
    fun campaignFetchesAreParsedIntoTheirPayloads() {
        start("app-1")
        val repository = InAppModuleProvider.repository(sdkInstance)
        // A live fetch of the HTML campaign yields a TemplatePayload, while an unknown id yields
        // an ErrorResult carrying the 404 response code.
        assertTrue((repository.fetchCampaign(context, "welcome") as SuccessResult).data is TemplatePayload)
        assertEquals(404, (repository.fetchCampaign(context, "gone") as ErrorResult).responseData!!.code)
        // Fetching a test campaign parses its position and also records a test in-app session for
        // that campaign id.
        val test = (repository.fetchTestCampaign(context, "test-1") as SuccessResult).data as NonIntrusivePayload
        assertEquals(InAppPosition.BOTTOM, test.position())
        assertEquals("test-1", repository.testInAppSession()!!.campaignId)
        // A missing test campaign surfaces a message built from the request path.
        assertEquals("Not found: v3/campaigns/inapp/test/gone",
            (repository.fetchTestCampaign(context, "gone") as ErrorResult).message)

        // Port 9 on loopback is expected to refuse connections. The failure comes back as an
        // ErrorResult with the no-internet message rather than as an exception.
        sdkInstance.initConfig.baseUrl = "http://127.0.0.1:9/"
        assertEquals("No Internet Connection.\n Please connect to internet and try again.",
            (repository.fetchTestCampaign(context, "test-1") as ErrorResult).message)
    }

    @Test
    fun deliveryStatsAreUploadedOnce() {
        start("app-1")
        InAppModuleProvider.moduleFor(sdkInstance).syncMeta(context)
        trigger()
        settle()
        val repository = InAppModuleProvider.repository(sdkInstance)
        // The one trigger made with no activity in front produces one upload, naming welcome with
        // the user-not-on-app reason.
        assertEquals(1, backend.inAppStats.size)
        val stat = backend.inAppStats[0].getAsJsonObject("stats").getAsJsonArray("campaigns")[0].asJsonObject
        assertEquals("welcome", stat.get("campaign_id").asString)
        assertEquals("TRIGGERED_CONDITION_USER_NOT_ON_APP", stat.getAsJsonArray("reasons")[0].asJsonObject.get("reason").asString)
        // A second explicit send uploads nothing, so the count stays at 1.
        repository.sendStats(context)
        assertEquals(1, backend.inAppStats.size)
    }

    @Test
    fun theVideoNudgeIsBuiltForALocalVideoInBothSizes() {
        start("app-1")
        // The sample path resolves against the working directory. Robolectric's retriever returns
        // only metadata registered for that exact data source, so width, height and audio are
        // attached to the file's URI.
        val video = File("samples/recording.mp4").absoluteFile
        val source = DataSource.toDataSource(context, Uri.fromFile(video))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "640")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
        val payload = NonIntrusivePayload("video", "Video", "NON_INTRUSIVE", Orientation.values().toSet(), null, InAppPosition.BOTTOM, null)
        // Builds one view per display size in enum order. Each view must have four controls that
        // stay hidden after a click, because no player has been prepared, and each returns its
        // video view's size as width x height.
        val sizes = DisplaySize.values().map { size ->
            val container = RelativeLayout(context)
            val view = VideoNudgeBuilder(WidgetBuilderMeta(sdkInstance, context, payload, Dimension(300, 0), size),
                InAppWidget(1, VideoComponent(video.path))).createView(Orientation.PORTRAIT, container, Dimension(0, 0)) as ViewGroup
            val controls = view.getChildAt(1) as ViewGroup
            assertEquals(4, controls.childCount)
            view.performClick()
            assertEquals("no controls before the player is prepared", View.GONE, controls.visibility)
            view.getChildAt(0).layoutParams.let { "${it.width}x${it.height}" }
        }
        val screen = context.resources.displayMetrics.widthPixels
        // The first size fills the screen width and keeps the 480x640 aspect, so a 1080 px screen
        // gives 1080x1440. The second fits the 300 px width passed in, and 300 * 640 / 480 = 400.
        assertEquals(listOf("${screen}x${screen * 640 / 480}", "300x400"), sizes)

        // A path with no file behind it makes createView throw VideoUrlException instead of
        // returning a view.
        val missing = VideoNudgeBuilder(WidgetBuilderMeta(sdkInstance, context, payload, Dimension(300, 0)),
            InAppWidget(2, VideoComponent("/no/such/video.mp4")))
        assertTrue(runCatching { missing.createView(Orientation.PORTRAIT, RelativeLayout(context), Dimension(0, 0)) }
            .exceptionOrNull() is exceptions.VideoUrlException)
    }
}
