package batch

import json.CampaignPath
import org.json.JSONObject
import java.util.UUID

/**
 * A batch of data to send, kept until it is sent; batchId identifies it to the backend.
 */
class SyncBatch(val id: Long = -1, val payload: JSONObject, val time: String = "", val batchId: String = UUID.randomUUID().toString()) {
    constructor(id: Long, payload: CampaignPath, time: String) : this(id, payload.jsonObject, time)
}
