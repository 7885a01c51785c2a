package trigger.utils

import com.moengage.core.internal.model.SdkInstance
import json.CampaignPath
import org.json.JSONObject
import trigger.model.CampaignPathInfo

/**
 * Reads a stored trigger path and writes one back in the same form.
 */
internal class TriggerPathUtils(private val sdkInstance: SdkInstance) {

    fun parsePath(path: String): CampaignPath = CampaignPath(JSONObject(path))

    fun pathToJson(campaignPathInfo: CampaignPathInfo): String = campaignPathInfo.path.jsonObject.toString()
}
