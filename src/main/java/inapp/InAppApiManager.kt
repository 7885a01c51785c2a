/*
 * Builds and sends the in-app campaign network calls. Each public method assembles a URI from the
 * base builder, adds path segments and query parameters from its request model, wraps a body from
 * RequestBodyBuilder in a JSONObject, and runs the request through ApiExecutor. The two private
 * helpers append optional parameters to the same Uri.Builder, so they must run before build(). The
 * SdkInstance and interceptor map are shared by every call and passed to RestRequestFactory. Any
 * Throwable is logged and becomes ErrorResponse(-100, ""), which InAppResponseParser reads as a
 * connectivity failure, so callers get a response instead of an exception.
 */
package inapp

import android.net.Uri
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.rest.RequestType
import common.DeviceType
import config.RequestConfig
import model.CampaignMetaRequest
import model.CampaignRequest
import model.StatsRequest
import model.TemplatesRequest
import model.TestEventsRequest
import network.ApiExecutor
import network.ApiResponse
import network.ErrorResponse
import org.json.JSONObject
import utils.RestRequestFactory

internal class InAppApiManager(
    private val sdkInstance: SdkInstance,
    private val interceptorRequestHandlers: Map<String, Any>
) {

    /**
     * Prefix shared by every log line written from this class.
     */
    private val logTag = "InApp_9.1.1_ApiManager"


    /**
     * Posts to v3/campaigns/inapp/live for the live campaign list. Unlike the single-campaign
     * calls, inapp_ver comes from the request instead of a fixed string, and push_opt_in_status is
     * sent in its toString form.
     */
    fun fetchCampaignMeta(requestMeta: CampaignMetaRequest): ApiResponse {
        return try {
            val baseUrl = RestRequestFactory.getBaseUriBuilder(sdkInstance)
                .appendEncodedPath("v3/campaigns/inapp/")
                .appendEncodedPath("live")
                .appendQueryParameter("unique_id", requestMeta.uniqueId)
                .appendQueryParameter("sdk_ver", requestMeta.sdkVersion.toString())
                .appendQueryParameter("os", requestMeta.platformInfo.platformType)
                .appendQueryParameter("inapp_ver", requestMeta.inAppVersion)
                .appendQueryParameter(
                    "push_opt_in_status",
                    requestMeta.pushOptInStatus.toString()
                )
            // Both helpers change baseUrl in place, so their parameters come after those above.
            // With a TV device and a null OS type, neither adds anything.
            appendDeviceType(baseUrl, requestMeta.deviceType)
            appendOsType(baseUrl, requestMeta)
            // The body is turned into a string and then parsed again into a JSONObject for
            // addBody, so any body that is not valid JSON throws here and ends in the catch below.
            val postRequest = RequestBodyBuilder().campaignMetaBody(requestMeta).toString()
            val networkRequest = RestRequestFactory.getRequestBuilder(baseUrl.build(), RequestType.POST, sdkInstance, requestMeta.networkConfig, interceptorRequestHandlers).addBody(
                JSONObject(postRequest)).build()
            ApiExecutor(networkRequest, sdkInstance).execute()
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$logTag fetchCampaignMeta() : " }
            ErrorResponse(-100, "")
        }
    }


    /**
     * Fetches one live campaign. appendEncodedPath inserts campaignId as an already-encoded
     * segment, so for the id abc the path ends in live/abc with no escaping applied.
     */
    fun fetchCampaign(campaignRequest: CampaignRequest): ApiResponse {
        return try {
            val baseUrl = RestRequestFactory.getBaseUriBuilder(sdkInstance)
                .appendEncodedPath("v3/campaigns/inapp/")
                .appendEncodedPath("live").appendEncodedPath(campaignRequest.campaignId)
                .appendQueryParameter("unique_id", campaignRequest.uniqueId)
                .appendQueryParameter("sdk_ver", campaignRequest.sdkVersion.toString())
                .appendQueryParameter("os", campaignRequest.platformInfo.platformType)
                .appendQueryParameter("inapp_ver", "9.1.1")

            appendDeviceType(baseUrl, campaignRequest.deviceType)
            appendOsType(baseUrl, campaignRequest)

            val postRequest = RequestBodyBuilder().campaignBody(campaignRequest).toString()

            val networkRequest = RestRequestFactory.getRequestBuilder(baseUrl.build(), RequestType.POST, sdkInstance, campaignRequest.networkConfig, interceptorRequestHandlers).addBody(
                JSONObject(postRequest)).build()

            ApiExecutor(networkRequest, sdkInstance).execute()
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$logTag fetchCampaignPayload() : " }
            ErrorResponse(-100, "")
        }
    }

    /**
     * Sends the same query parameters as fetchCampaign, but the path ends in live/templates and
     * the body comes from templatesBody.
     */
    fun fetchCampaignTemplates(request: TemplatesRequest): ApiResponse {
        return try {
            val baseUrl = RestRequestFactory.getBaseUriBuilder(sdkInstance)
                .appendEncodedPath("v3/campaigns/inapp/")
                .appendEncodedPath("live")
                .appendEncodedPath("templates")
                .appendQueryParameter("unique_id", request.uniqueId)
                .appendQueryParameter(
                    "sdk_ver",
                    request.sdkVersion.toString()
                )
                .appendQueryParameter("os", request.platformInfo.platformType)
                .appendQueryParameter("inapp_ver", "9.1.1")

            appendDeviceType(baseUrl, request.deviceType)
            appendOsType(baseUrl, request)

            val postRequest = RequestBodyBuilder().templatesBody(request).toString()

            val networkRequest = RestRequestFactory.getRequestBuilder(baseUrl.build(), RequestType.POST, sdkInstance, request.networkConfig, interceptorRequestHandlers).addBody(
                JSONObject(postRequest)).build()
            ApiExecutor(networkRequest, sdkInstance).execute()
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$logTag fetchCampaignsPayload() : " }
            ErrorResponse(-100, "")
        }
    }

    /**
     * Targets the test path instead of live. It sends the same set of query parameters as
     * fetchCampaign, appended in a different order, which only changes their order in the URL.
     */
    fun fetchTestCampaign(campaignRequest: CampaignRequest): ApiResponse {
        return try {
            val baseUrl = RestRequestFactory.getBaseUriBuilder(sdkInstance)
                .appendEncodedPath("v3/campaigns/inapp/")
                .appendEncodedPath("test")
                .appendEncodedPath(campaignRequest.campaignId)
                .appendQueryParameter(
                    "sdk_ver",
                    campaignRequest.sdkVersion.toString()
                )
                .appendQueryParameter(
                    "os",
                    campaignRequest.platformInfo.platformType
                )
                .appendQueryParameter(
                    "unique_id",
                    campaignRequest.uniqueId
                )
                .appendQueryParameter("inapp_ver", "9.1.1")

            appendDeviceType(baseUrl, campaignRequest.deviceType)
            appendOsType(baseUrl, campaignRequest)

            val postRequest = RequestBodyBuilder().testCampaignBody(campaignRequest).toString()

            val networkRequest = RestRequestFactory.getRequestBuilder(baseUrl.build(), RequestType.POST, sdkInstance, campaignRequest.networkConfig, interceptorRequestHandlers).addBody(
                JSONObject(postRequest)).build()

            ApiExecutor(networkRequest, sdkInstance).execute()
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$logTag fetchTestCampaign() : " }
            ErrorResponse(-100, "")
        }
    }

    /**
     * Posts test events to test/events with no query parameters, device type or OS type. The
     * builder is built at once, so baseUrl here is a Uri and not a Uri.Builder.
     */
    fun uploadTestInAppEvents(request: TestEventsRequest): ApiResponse {
        return try {
            sdkInstance.logger.log { "$logTag uploadTestInAppEvents(): Uploading Test InApp Events" }
            val baseUrl = RestRequestFactory.getBaseUriBuilder(sdkInstance)
                .appendEncodedPath("v3/campaigns/inapp/")
                .appendEncodedPath("test/events").build()

            // The result of testEventsBody goes straight into JSONObject without toString. The
            // request also gets RequestConfig.defaultConfig() and the batch id header.
            val networkRequest = RestRequestFactory.getRequestBuilder(baseUrl, RequestType.POST, sdkInstance,
                request.networkConfig, interceptorRequestHandlers).addBody(
                JSONObject(
                    RequestBodyBuilder().testEventsBody(request)
                )
            )
                .setConfig(RequestConfig.defaultConfig())
                .addHeader("MOE-INAPP-BATCH-ID", request.batchId)
                .build()

            ApiExecutor(networkRequest, sdkInstance).execute()
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$logTag uploadTestInAppEvents() : " }
            ErrorResponse(-100, "")
        }
    }

    /**
     * Uploads a stats batch to live/stats. Only the OS type is appended, never the device type,
     * and the batch id travels in the MOE-INAPP-BATCH-ID header.
     */
    fun uploadStats(request: StatsRequest): ApiResponse {
        return try {
            sdkInstance.logger.log { "$logTag uploadStats() : ${request.batch.payload}" }
            val baseUrl = RestRequestFactory.getBaseUriBuilder(sdkInstance)
                .appendEncodedPath("v3/campaigns/inapp/")
                .appendEncodedPath("live/stats")
                .appendQueryParameter("sdk_ver", request.sdkVersion.toString())
                .appendQueryParameter("os", request.platformInfo.platformType)
                .appendQueryParameter("unique_id", request.uniqueId)
                .appendQueryParameter("inapp_ver", request.inAppVersion)

            appendOsType(baseUrl, request)
            val postRequest = RequestBodyBuilder().statsBody(request).toString()

            // This is the only call here that passes a trailing true to getRequestBuilder.
            val networkRequest = RestRequestFactory.getRequestBuilder(baseUrl.build(), RequestType.POST, sdkInstance, request.networkConfig, interceptorRequestHandlers, true).addBody(
                JSONObject(postRequest))
                .addHeader("MOE-INAPP-BATCH-ID", request.batch.batchId)
                .build()
            ApiExecutor(networkRequest, sdkInstance).execute()
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$logTag uploadStats() : " }
            ErrorResponse(-100, "")
        }
    }

    /**
     * The elvis return makes a null osType a silent no-op that leaves the URL unchanged. A
     * non-null value is appended as moe_os_type.
     */
    private fun appendOsType(uriBuilder: Uri.Builder, baseRequest: BaseRequest) {
        val osType = baseRequest.platformInfo.osType ?: return
        sdkInstance.logger.log { "$logTag appendOSTypeIfRequired(): Appending OS Type - $osType to the request" }
        uriBuilder.appendQueryParameter("moe_os_type", baseRequest.platformInfo.osType)
    }

    // Device type is not sent for TV.
    private fun appendDeviceType(
        baseUrlBuilder: Uri.Builder,
        deviceType: DeviceType
    ) {
        // The value sent is the enum's toString, and for TV the builder is left untouched, so such
        // a URL has no device_type key.
        if (deviceType != DeviceType.TV) {
            sdkInstance.logger.log { "$logTag appendDeviceTypeIfRequired(): Appending Device Type - $deviceType to the request" }
            baseUrlBuilder.appendQueryParameter(
                "device_type", deviceType.toString()
            )
        }
    }

}
