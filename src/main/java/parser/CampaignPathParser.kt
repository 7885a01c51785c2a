package parser

import json.CampaignPath
import org.json.JSONObject

/**
 * Reads a campaign path from the trigger engine's JSON.
 */
object CampaignPathParser {
    fun parse(json: JSONObject): CampaignPath = CampaignPath(json)
}
