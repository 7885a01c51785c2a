/*
 * Turns ApiResponse values from InAppApiManager into ParseResult values. An ErrorResponse becomes
 * an ErrorResult, a SuccessResponse is parsed as JSON into a SuccessResult, and any other
 * ApiResponse type throws UnknownResponseException. Several methods map error codes to user-facing
 * messages, treating -100 (what the manager returns on any exception) and 500..599 specially.
 * Campaign payloads are dispatched by inapp_type to InAppPayloadParser, and campaign lists go to
 * CampaignParser. Only the logger from sdkInstance is shared, and each call builds fresh parsers,
 * so no state carries between calls.
 */
package inapp

import campaign.Campaign
import com.moengage.core.internal.model.SdkInstance
import common.ErrorResult
import common.ParseResult
import common.SuccessResult
import exceptions.UnknownResponseException
import model.CampaignSyncConfig
import model.ResponseData
import network.ApiResponse
import network.ErrorResponse
import network.SuccessResponse
import org.json.JSONObject
import parser.CampaignParser
import types.CampaignTemplateType
import utils.CoreUtils

internal class InAppResponseParser(private val sdkInstance: SdkInstance) {

    private val logTag = "InApp_9.1.1_Parser"

    /**
     * The error code picks the message: 500..599 gives the server text, and -100 and every other
     * code give the connectivity text. So 503 gives the server text and 404 the connectivity text.
     */
    fun campaignsFromResponse(response: ApiResponse): ParseResult {
        return if (response is ErrorResponse) {
            val errorCode = response.code

            when {
                errorCode == -100 -> ErrorResult("No Internet Connection.\n Please connect to internet and try again.")
                errorCode in 500..599 -> ErrorResult("Could not reach MoEngage Server.\n Please try again or contact MoEngage Support.")
                else -> ErrorResult("No Internet Connection.\n Please connect to internet and try again.")
            }
        } else if (response is SuccessResponse) {
            // A payload that fails to parse does not throw. It becomes an ErrorResult carrying 200
            // and the raw payload.
            try {
                val json = JSONObject(response.payload)
                val payload = InAppPayloadParser().parsePayload(json)
                SuccessResult(payload)
            } catch (exp: Throwable) {
                sdkInstance.logger.log(1, exp) { "$logTag campaignsFromResponse() : " }
                ErrorResult(ResponseData(200, response.payload, true))
            }
        } else {
            throw UnknownResponseException()
        }
    }

    /**
     * Error details are dropped, and an empty ErrorResult is returned. On success the payload goes
     * through parseSyncResponse with no catch here, so invalid JSON or a missing
     * min_delay_btw_inapps throws to the caller.
     */
    fun parseCampaignMeta(response: ApiResponse): ParseResult {
        return if (response is ErrorResponse) {
            ErrorResult()
        } else if (response is SuccessResponse) {
            SuccessResult(parseSyncResponse(JSONObject(response.payload)))
        } else {
            throw UnknownResponseException()
        }
    }

    /**
     * Keeps the error code and body for the caller, unlike the message-based methods. A successful
     * response whose payload cannot be parsed, or has an unhandled inapp_type, is reported as an
     * ErrorResult with 200 and the payload.
     */
    fun parseCampaignResponse(response: ApiResponse): ParseResult {
        return if (response is ErrorResponse) {
            ErrorResult(ResponseData(response.code, response.body, false))
        } else if (response is SuccessResponse) {
            try {
                parseCampaign(JSONObject(response.payload))
            } catch (exp: Throwable) {
                sdkInstance.logger.log(1, exp) { "$logTag campaignFromResponse() : " }
                ErrorResult(ResponseData(200, response.payload, true))
            }
        } else {
            throw UnknownResponseException()
        }
    }

    fun parseTestCampaignResponse(response: ApiResponse): ParseResult {
        return if (response is ErrorResponse) {
            val errorCode = response.code

            when {
                errorCode == -100 -> ErrorResult("No Internet Connection.\n Please connect to internet and try again.")
                errorCode in 500..599 -> ErrorResult("Could not reach MoEngage Server.\n Please try again or contact MoEngage Support.")
                // For a 4xx code the body must be JSON with a description string. Otherwise
                // JSONObject or getString throws out of this method.
                errorCode in 400..499 -> ErrorResult(JSONObject(response.body).getString("description"))
                else -> ErrorResult("No Internet Connection.\n Please connect to internet and try again.")
            }
        } else if (response is SuccessResponse) {
            // There is no catch here, so parse failures propagate to the caller, unlike in
            // parseCampaignResponse.
            parseCampaign(JSONObject(response.payload))
        } else {
            throw UnknownResponseException()
        }
    }

    /**
     * Returns the payload as a JSONObject without interpreting it, and invalid JSON throws.
     */
    fun parseJsonResponse(response: ApiResponse): ParseResult {
        return if (response is ErrorResponse) {
            val errorCode = response.code

            when {
                errorCode == -100 -> ErrorResult("No Internet Connection.\n Please connect to internet and try again.")
                errorCode in 500..599 -> ErrorResult("Could not reach MoEngage Server.\n Please try again or contact MoEngage Support.")
                else -> ErrorResult("No Internet Connection.\n Please connect to internet and try again.")
            }
        } else if (response is SuccessResponse) {
            val json = JSONObject(response.payload)
            SuccessResult(json)
        } else {
            throw UnknownResponseException()
        }
    }

    /**
     * Only the response kind matters: any SuccessResponse yields true, whatever its payload.
     */
    fun parseEventRespose(response: ApiResponse): ParseResult {
        return if (response is SuccessResponse) {
            SuccessResult(true)
        } else if (response is ErrorResponse) {
            ErrorResult()
        } else {
            throw UnknownResponseException()
        }
    }

    /**
     * sync_interval is optional and defaults to -1 when absent. min_delay_btw_inapps is required,
     * and getLong throws JSONException if it is missing or not a number.
     */
    fun parseSyncResponse(responseJson: JSONObject): CampaignSyncConfig {
        val campaigns = campaignsFromJson(responseJson)
        val campaignSyncInterval = responseJson.optLong("sync_interval", -1L)
        val minInAppDelay = responseJson.getLong("min_delay_btw_inapps")
        return CampaignSyncConfig(campaigns, campaignSyncInterval, minInAppDelay)
    }

    /**
     * valueOf needs inapp_type to match an enum constant name exactly, or it throws
     * IllegalArgumentException. Constants other than HTML and NATIVE throw
     * UnknownResponseException.
     */
    private fun parseCampaign(payload: JSONObject): SuccessResult {
        val payloadHandler = InAppPayloadParser()
        val campaignPayload = when (CampaignTemplateType.valueOf(payload.getString("inapp_type"))) {
            CampaignTemplateType.HTML -> payloadHandler.htmlCampaignFromJson(payload)
            CampaignTemplateType.NATIVE -> payloadHandler.nativeCampaignFromJson(payload)
            else -> throw UnknownResponseException()
        }
        return SuccessResult(campaignPayload)
    }

    /**
     * Returns an empty list when the campaigns key is absent, when the array is empty, or when
     * reading the array fails. Each element is parsed on its own: in a three-element array with
     * one malformed entry, that entry is logged and skipped, and two campaigns come back.
     */
    fun campaignsFromJson(responseJson: JSONObject): List<Campaign> {
        try {
            if (!responseJson.has("campaigns")) {
                return emptyList()
            }

            val campaignArray = responseJson.getJSONArray("campaigns")

            if (campaignArray.length() == 0) {
                return emptyList()
            }

            CoreUtils.logJsonArray(logTag, campaignArray)

            val campaignList = ArrayList<Campaign>()

            val parser = CampaignParser()
            for (i in 0 until campaignArray.length()) {
                try {
                    val campaignJson = campaignArray.getJSONObject(i)

                    campaignList.add(parser.campaignFromJson(campaignJson))
                } catch (e: Throwable) {
                    sdkInstance.logger.log(1, e) { "$logTag campaignsFromResponse() : " }
                }
            }

            return campaignList
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$logTag campaignsFromResponse() : " }
        }
        return emptyList()
    }
}
