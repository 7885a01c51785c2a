package inbox.core.model

import org.json.JSONObject

/**
 * One inbox message: the push payload it was made from, its campaign, tag, group and collapse
 * keys, whether it was clicked and when it arrived.
 */
class InboxMessage(
    val id: Long,
    val campaignId: String,
    val tag: String,
    val isClicked: Boolean,
    val receivedTime: Long,
    val payload: JSONObject
) {
    val groupKey: String? get() = payload.optString("gKey").ifEmpty { null }

    val collapseKey: String? get() = payload.optString("collapse_key").ifEmpty { null }

    override fun toString(): String =
        "InboxMessage(id=$id, campaignId='$campaignId', tag='$tag', isClicked=$isClicked, receivedTime=$receivedTime)"
}
