/*
 * Serves inbox requests for one SDK instance: reading messages, counting unclicked ones and
 * recording clicks. Each of these goes through the per-instance repository from
 * InboxRepositoryCache. A click is stored first and then reported as a NOTIFICATION_CLICKED_MOE
 * analytics event. The event carries the campaign id, the inbox source, any extra attributes from
 * the payload, and the group and collapse keys when present.
 */
package inbox.core

import android.content.Context
import app.analytics.AnalyticsHelper
import app.properties.Properties
import utils.CoreUtils
import com.moengage.core.internal.model.SdkInstance
import inbox.core.model.InboxData
import inbox.core.model.InboxMessage
import org.json.JSONObject

internal class InboxProcessor {
    private val tag = "InboxCore_4.1.0_InboxProcessor"

    fun fetchMessages(context: Context, sdkInstance: SdkInstance, tag: String = ""): InboxData {

        return try {
            sdkInstance.logger.log { "$tag fetchMessages():" }
            // A blank tag, including the default empty one, returns every message; any other tag
            // returns only that tag's messages.
            if (tag.isBlank()) {
                InboxData(
                    CoreUtils.getInstanceMeta(sdkInstance),
                    InboxRepositoryCache.getRepository(context, sdkInstance).fetchAllMessages()
                )
            } else {
                InboxData(
                    CoreUtils.getInstanceMeta(sdkInstance),
                    InboxRepositoryCache.getRepository(context, sdkInstance).fetchMessagesByTag(tag)
                )
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag fetchMessages() : " }
            // On any failure the caller still gets InboxData with the instance meta and an empty
            // message list instead of an exception.
            InboxData(CoreUtils.getInstanceMeta(sdkInstance), emptyList())
        }
    }

    /**
     * Unlike the other methods here this one has no try/catch, so repository errors reach the
     * caller.
     */
    fun getUnClickedMessageCount(context: Context, sdkInstance: SdkInstance): Long {
        sdkInstance.logger.log { "$tag getUnClickedMessageCount():" }
        return InboxRepositoryCache.getRepository(context, sdkInstance).getUnClickedMessageCount()
    }

    fun trackMessageClicked(context: Context, sdkInstance: SdkInstance, inboxMessage: InboxMessage) {
        try {
            sdkInstance.logger.log { "$tag trackMessageClicked(): $inboxMessage" }
            // A message with id -1 is skipped entirely: nothing is marked clicked and no event is
            // sent.
            if (inboxMessage.id == -1L) {
                return
            }
            InboxRepositoryCache.getRepository(context, sdkInstance).markMessageClicked(inboxMessage)

            val properties = Properties()
            properties.addAttribute("gcm_campaign_id", inboxMessage.campaignId)
            properties.addAttribute("source", "inbox")
            // moe_cid_attr holds a JSON object string whose every key-value pair is copied into
            // the event; for example {"a":1} adds attribute a = 1. Invalid JSON throws and is
            // caught below, so no event is sent even though the click was already stored.
            val cidAttr = inboxMessage.payload.optString("moe_cid_attr")
            if (!cidAttr.isNullOrBlank()) {
                val cidObj = JSONObject(cidAttr)
                if (cidObj.length() > 0) {
                    val iterator = cidObj.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        val value = cidObj.get(key)
                        properties.addAttribute(key, value)
                    }
                }
            }

            inboxMessage.groupKey?.let {
                properties.addAttribute("group_key", it)
            }

            inboxMessage.collapseKey?.let {
                properties.addAttribute("collapse_key", it)
            }

            AnalyticsHelper.trackEvent(
                context,
                "NOTIFICATION_CLICKED_MOE",
                properties,
                sdkInstance.instanceMeta.instanceId
            )
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag trackMessageClicked() : " }
        }
    }
}
