package model

import org.json.JSONObject

/**
 * A test in-app event kept for upload: its name, campaign, attributes and time (ms).
 */
class TestInAppEvent(val eventName: String, val campaignId: String?, val attributes: JSONObject, val time: Long)

/**
 * The test in-app code's name for a [testinapp.TestInAppEventTrackingData].
 */
typealias TestInAppEventTrackingData = testinapp.TestInAppEventTrackingData

/**
 * What one batch of test in-app events carries: the session's campaign and its path when the
 * session began, the events, and the campaign's path now.
 */
class SyncRequestData(
    val campaignId: String?,
    val campaignPath: json.CampaignPath?,
    val events: List<TestInAppEvent>,
    val currentCampaignPath: json.CampaignPath?
)
