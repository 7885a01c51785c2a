package json

import org.json.JSONObject

/**
 * A campaign's trigger path (the events that lead to it) as its JSON object.
 */
class CampaignPath(val jsonObject: JSONObject) {
    override fun toString(): String = jsonObject.toString()
}
