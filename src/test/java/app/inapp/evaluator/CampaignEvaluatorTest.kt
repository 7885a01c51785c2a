/*
 * Checks that the in-app campaign evaluator refuses a campaign for each display rule and accepts
 * it once that rule is met, and that list evaluation keeps input order and logs its refusals.
 * Campaigns come from small JSON fragments through campaign(), and evaluate() judges them with
 * defaults for a portrait Home screen with no contexts, no push permission and no global delay.
 * Nudge slots and the current activity live in the shared InAppDisplayState singleton, so the
 * order of the nudge and activity calls matters. The list test also sets the current activity back
 * to null at its end.
 */
package app.inapp.evaluator

import android.content.pm.PackageManager
import android.content.res.Configuration
import app.core.SdkInitializer
import campaign.CampaignState
import campaign.InAppCampaignWrapper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.InAppDisplayState
import config.InAppConfig
import config.StorageConfig
import model.GlobalState
import model.InAppPosition
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import parser.CampaignParser
import types.EvaluationResult
import types.EvaluationResult.*

@RunWith(RobolectricTestRunner::class)
class CampaignEvaluatorTest {

    private val context = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()
    private lateinit var sdkInstance: SdkInstance
    private lateinit var evaluator: CampaignEvaluator

    @Before
    fun initialise() {
        // The configuration blocks the screen named "com.example.Blocked", and each
        // BLOCKED_ON_SCREEN check passes exactly that name as the activity.
        val config = StorageConfig("app-1")
        config.inApp = InAppConfig(setOf("com.example.Blocked"))
        sdkInstance = SdkInitializer.initialise(context, config)
        evaluator = CampaignEvaluator(sdkInstance)
    }

    // The fragment is wrapped in braces, so fields is a comma-separated list of members without
    // outer braces, and any key it already sets wins over the defaults below. showCount and
    // lastShowTime go into the CampaignState that the count and delay checks depend on.
    private fun campaign(fields: String = "", id: String = "c", showCount: Long = 0, lastShowTime: Long = 0): InAppCampaignWrapper {
        val json = JSONObject("{$fields}")
        if (!json.has("campaign_id")) json.put("campaign_id", id)
        // 86_400_000 ms is one day, so a default campaign stays unexpired for the whole test.
        if (!json.has("expiry_time")) json.put("expiry_time", now + 86_400_000)
        if (!json.has("inapp_type")) json.put("inapp_type", "NATIVE")
        return InAppCampaignWrapper(CampaignParser().campaignFromJson(json).campaignMeta(), CampaignState(showCount, lastShowTime))
    }

    // Forwards to evaluateCampaign, whose argument order differs: campaign, contexts, activity,
    // global state, orientation, push permission, context.
    private fun evaluate(
        campaign: InAppCampaignWrapper,
        activity: String = "Home",
        globalState: GlobalState = GlobalState(0, 0, now),
        contexts: Set<String>? = null,
        orientation: Int = Configuration.ORIENTATION_PORTRAIT,
        pushPermission: Boolean = false
    ): EvaluationResult = evaluator.evaluateCampaign(campaign, contexts, activity, globalState, orientation, pushPermission, context)

    @Test
    fun eachRuleRefusesTheCampaignsItGoverns() {
        assertEquals(SUCCESS, evaluate(campaign()))

        // With nudges already on FullScreen at TOP and BOTTOM, this TOP nudge hits the on-screen
        // limit. On TopTaken only TOP is held, so the same nudge gets NUDGE_POSITION_UNAVAILABLE
        // while a BOTTOM nudge passes.
        val nudge = campaign("\"type\": \"NON_INTRUSIVE\", \"position\": \"TOP\"")
        InAppDisplayState.instance.addNudge("FullScreen", InAppPosition.TOP)
        InAppDisplayState.instance.addNudge("FullScreen", InAppPosition.BOTTOM)
        assertEquals(MAX_NUDGES_DISPLAY_ON_SCREEN_LIMIT_REACHED, evaluate(nudge, "FullScreen"))
        InAppDisplayState.instance.addNudge("TopTaken", InAppPosition.TOP)
        assertEquals(NUDGE_POSITION_UNAVAILABLE, evaluate(nudge, "TopTaken"))
        assertEquals(SUCCESS, evaluate(campaign("\"type\": \"NON_INTRUSIVE\", \"position\": \"BOTTOM\""), "TopTaken"))

        val optIn = campaign("\"campaign_type\": \"PUSH_OPT_IN\"")
        // A push opt-in campaign is refused as CAMPAIGN_PURPOSE_SERVED when permission is already
        // granted, and it passes when permission is not granted.
        assertEquals(CAMPAIGN_PURPOSE_SERVED, evaluate(optIn, pushPermission = true))
        assertEquals(SUCCESS, evaluate(optIn, pushPermission = false))

        // The default orientation is portrait, so a campaign listing only LANDSCAPE is refused.
        assertEquals(ORIENTATION_NOT_SUPPORTED, evaluate(campaign("\"orientations\": [\"LANDSCAPE\"]")))
        assertEquals(BLOCKED_ON_SCREEN, evaluate(campaign(), "com.example.Blocked"))

        // This state differs from the default GlobalState(0, 0, now) only by 60_000 and a time one
        // second before now, which is enough for GLOBAL_DELAY. Setting ignore_global_delay in the
        // campaign's frequency settings lets the same campaign pass.
        val waiting = GlobalState(60_000, now - 1_000, now)
        assertEquals(GLOBAL_DELAY, evaluate(campaign(), globalState = waiting))
        assertEquals(SUCCESS, evaluate(campaign("\"delivery\": {\"fc\": {\"ignore_global_delay\": true}}"), globalState = waiting))

        // The expiry is one millisecond before now.
        assertEquals(EXPIRY, evaluate(campaign("\"expiry_time\": ${now - 1}")))
        assertEquals(INVALID_SCREEN, evaluate(campaign("\"display\": {\"rules\": {\"screen_names\": [\"Cart\"]}}")))
        assertEquals(SUCCESS, evaluate(campaign("\"display\": {\"rules\": {\"screen_names\": [\"Cart\"]}}"), "Cart"))

        // A campaign limited to the "sale" context is refused when no contexts are given and when
        // the given set lacks "sale". A set that also holds other contexts still passes.
        val sale = campaign("\"display\": {\"rules\": {\"contexts\": [\"sale\"]}}")
        assertEquals(INVALID_CONTEXT, evaluate(sale))
        assertEquals(INVALID_CONTEXT, evaluate(sale, contexts = setOf("home")))
        assertEquals(SUCCESS, evaluate(sale, contexts = setOf("home", "sale")))

        // A count of 2 with two shows already reaches the cap. A count of 0 sets no cap, since
        // nine shows still pass.
        assertEquals(MAX_COUNT, evaluate(campaign("\"delivery\": {\"fc\": {\"count\": 2}}", showCount = 2)))
        assertEquals(SUCCESS, evaluate(campaign("\"delivery\": {\"fc\": {\"count\": 0}}", showCount = 9)))
        // A delay of 60 has not elapsed one second after the last show, so the campaign is held
        // back.
        assertEquals(CAMPAIGN_DELAY, evaluate(campaign("\"delivery\": {\"fc\": {\"delay\": 60}}", lastShowTime = now - 1_000)))

        val html = campaign("\"inapp_type\": \"HTML\"")
        // The HTML campaign is refused until the shadow package manager declares the WebView
        // feature, and the same campaign then passes.
        assertEquals(WEB_VIEW_NOT_AVAILABLE, evaluate(html))
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        assertEquals(SUCCESS, evaluate(html))

        // The rules apply in order: a blocked screen is reported before the expiry.
        assertEquals(BLOCKED_ON_SCREEN, evaluate(campaign("\"expiry_time\": ${now - 1}"), "com.example.Blocked"))
    }

    @Test
    fun listsAreEvaluatedInOrderOnTheScreenOnShow() {
        // The "expired" campaign has expiry_time 1, one millisecond after the epoch. The
        // "scheduled" id is put into the cache's scheduled-delay map, and the test expects it
        // neither returned nor logged as a failure.
        val campaigns = listOf(campaign(id = "first"), campaign("\"expiry_time\": 1", id = "expired"),
            campaign(id = "second"), campaign(id = "third"), campaign(id = "scheduled"))
        InAppModuleProvider.getCacheForInstance(sdkInstance).scheduledDelayCampaigns()["scheduled"] = now
        val logger = InAppModuleProvider.getDeliveryLoggerForInstance(sdkInstance)
        val state = GlobalState(0, 0, now)

        // With no current activity, both list evaluations return nothing: an empty list and null.
        InAppDisplayState.instance.setCurrentActivity(null)
        assertTrue(evaluator.evaluateCampaignList(campaigns, state, null, context).isEmpty())
        assertNull(evaluator.evaluateSingleCampaignList(campaigns, state, null, context))

        // With an activity set, evaluateCampaignList returns the passing campaigns in input order
        // and logs the expired one as EXPIRY. evaluateSingleCampaignList returns the first passing
        // campaign and logs each later passing one as PRT_HIGH_PRT_CMP_AVL.
        InAppDisplayState.instance.setCurrentActivity("Home")
        assertEquals(listOf("first", "second", "third"),
            evaluator.evaluateCampaignList(campaigns, state, null, context).map { it.campaignMeta().campaignId() })
        assertEquals(listOf("EXPIRY"), logger.failuresOf("expired"))
        assertEquals("first", evaluator.evaluateSingleCampaignList(campaigns, state, null, context)?.campaignMeta()?.campaignId())
        assertEquals(listOf("PRT_HIGH_PRT_CMP_AVL"), logger.failuresOf("second"))
        assertEquals(listOf("PRT_HIGH_PRT_CMP_AVL"), logger.failuresOf("third"))
        assertTrue(logger.failuresOf("scheduled").isEmpty())
        // Resets the shared singleton so later tests start without a current activity.
        InAppDisplayState.instance.setCurrentActivity(null)
    }
}
