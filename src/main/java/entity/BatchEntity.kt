package entity

import org.json.JSONObject

/**
 * A batch of data waiting to be sent; id -1 for one not stored yet.
 */
class BatchEntity(val id: Long, val batchData: JSONObject, val retryCount: Int, val retryReason: String)
