/*
 * Builds the JSON bodies of the in-app requests. Every body except the test events one nests the
 * shared unique_id, sdk_ver and os values under "query_params". The campaign meta and campaign
 * bodies add their own field inside that object, and the stats body adds its field beside it.
 */
package inapp

import com.moengage.core.internal.model.network.BaseRequest
import model.CampaignMetaRequest
import model.CampaignRequest
import model.StatsRequest
import model.TemplatesRequest
import model.TestEventsRequest
import org.json.JSONObject

/**
 * The JSON bodies of the in-app requests: each carries the request's query parameters, and the
 * stats and test events their data.
 */
internal class RequestBodyBuilder {

    fun campaignMetaBody(request: CampaignMetaRequest): JSONObject =
        JSONObject().put("query_params", queryParams(request).put("push_opt_in_status", request.pushOptInStatus))

    fun campaignBody(request: CampaignRequest): JSONObject =
        JSONObject().put("query_params", queryParams(request).put("campaign_id", request.campaignId))

    fun templatesBody(request: TemplatesRequest): JSONObject = JSONObject().put("query_params", queryParams(request))

    /**
     * A test campaign is requested with exactly the body of a normal campaign request.
     */
    fun testCampaignBody(request: CampaignRequest): JSONObject = campaignBody(request)

    fun statsBody(request: StatsRequest): JSONObject =
        JSONObject().put("stats", request.batch.payload).put("query_params", queryParams(request))

    /**
     * Sent as the payload's text alone, with no query parameters.
     */
    fun testEventsBody(request: TestEventsRequest): String = request.payload.toString()

    /**
     * org.json removes a key whose value is put as null, so a null unique id leaves unique_id out
     * of the body.
     */
    private fun queryParams(request: BaseRequest): JSONObject =
        JSONObject().put("unique_id", request.uniqueId).put("sdk_ver", request.sdkVersion)
            .put("os", request.platformInfo.platformType)
}
