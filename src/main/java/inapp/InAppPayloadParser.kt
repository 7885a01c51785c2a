/*
 * Turns a campaign's JSON into the payload class that matches its inapp_type. parsePayload picks
 * the branch, and every branch reads the same common fields: campaign_id is required,
 * campaign_name falls back to an empty string, and type falls back to "GENERAL". The branches
 * differ only in the extra fields each one reads.
 */
package inapp

import model.CampaignPayload
import model.InAppPosition
import model.NonIntrusivePayload
import model.SelfHandledPayload
import model.TemplatePayload
import org.json.JSONObject
import parser.CampaignParser
import types.CampaignTemplateType

/**
 * Reads a campaign's payload: {"campaign_id", "campaign_name", "inapp_type", "type",
 * "orientations", "campaign_context"} and, by inapp_type, the HTML page ("payload",
 * "template_meta"), the native campaign's "position" and "primary_container", or a self-handled
 * campaign's "payload".
 */
internal class InAppPayloadParser {

    /**
     * An inapp_type that is not a CampaignTemplateType constant throws IllegalArgumentException,
     * and a missing one throws JSONException, so no payload is built for either.
     */
    fun parsePayload(json: JSONObject): CampaignPayload =
        when (CampaignTemplateType.valueOf(json.getString("inapp_type"))) {
            CampaignTemplateType.HTML -> htmlCampaignFromJson(json)
            CampaignTemplateType.NATIVE -> nativeCampaignFromJson(json)
            CampaignTemplateType.SELF_HANDLED -> SelfHandledPayload(json.getString("campaign_id"),
                json.optString("campaign_name"), json.optString("type", "GENERAL"), CampaignParser.orientations(json),
                json.optJSONObject("campaign_context"))
        }

    /**
     * The HTML page in "payload" is required, while template_meta comes back null when it is
     * absent or not an object.
     */
    fun htmlCampaignFromJson(json: JSONObject): TemplatePayload =
        TemplatePayload(json.getString("campaign_id"), json.optString("campaign_name"), json.optString("type", "GENERAL"),
            CampaignParser.orientations(json), json.optJSONObject("campaign_context"), json.getString("payload"),
            json.optJSONObject("template_meta"))

    /**
     * position may be absent, which gives null, but when present it must name an InAppPosition;
     * primary_container is required and must be an object.
     */
    fun nativeCampaignFromJson(json: JSONObject): NonIntrusivePayload =
        NonIntrusivePayload(json.getString("campaign_id"), json.optString("campaign_name"), json.optString("type", "GENERAL"),
            CampaignParser.orientations(json), json.optJSONObject("campaign_context"),
            if (json.has("position")) InAppPosition.valueOf(json.getString("position")) else null,
            json.getJSONObject("primary_container"))
}
