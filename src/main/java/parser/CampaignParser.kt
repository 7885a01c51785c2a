package parser

import campaign.Campaign
import campaign.CampaignMeta
import campaign.CampaignState
import campaign.DeliveryControl
import campaign.DisplayControl
import campaign.FrequencyCapping
import campaign.Rules
import campaign.Trigger
import campaign.strings
import model.InAppPosition
import enums.Orientation
import org.json.JSONObject
import types.CampaignTemplateType
import types.CampaignType

/**
 * Reads a campaign of the meta sync: {"campaign_id", "campaign_name", "expiry_time" (ms),
 * "inapp_type" (HTML, NATIVE or SELF_HANDLED), "type" (e.g. GENERAL or NON_INTRUSIVE),
 * "campaign_type", "position", "orientations", "display": {"rules": {"screen_names", "contexts"}},
 * "delivery": {"fc": {"ignore_global_delay", "count", "delay" (s)}}, and for a triggered campaign
 * "trigger" (its condition) and "delay" (s after the trigger)}. A new campaign was never shown.
 */
class CampaignParser {

    fun parse(json: JSONObject): Campaign = campaignFromJson(json)

    fun campaignFromJson(json: JSONObject): Campaign {
        val rules = json.optJSONObject("display")?.optJSONObject("rules") ?: JSONObject()
        val fc = json.optJSONObject("delivery")?.optJSONObject("fc") ?: JSONObject()
        val meta = CampaignMeta(
            json.getString("campaign_id"),
            json.getLong("expiry_time"),
            CampaignTemplateType.valueOf(json.getString("inapp_type")),
            json.optString("type", "GENERAL"),
            CampaignType.valueOf(json.optString("campaign_type", CampaignType.GENERAL.name)),
            if (json.has("position")) InAppPosition.valueOf(json.getString("position")) else null,
            orientations(json),
            DisplayControl(Rules(rules.optJSONArray("screen_names").strings(), rules.optJSONArray("contexts").strings())),
            DeliveryControl(FrequencyCapping(fc.optBoolean("ignore_global_delay"), fc.optLong("count"),
                fc.optLong("delay") * 1000)),
            json.optJSONObject("trigger")?.let { Trigger(it) },
            json.optLong("delay"),
            json
        )
        return Campaign(meta, CampaignState(0, 0))
    }

    companion object {
        /** The orientations a campaign or payload supports; both when none are given. */
        fun orientations(json: JSONObject): Set<Orientation> =
            json.optJSONArray("orientations").strings().map { Orientation.valueOf(it) }.toSet()
                .ifEmpty { Orientation.values().toSet() }
    }
}
