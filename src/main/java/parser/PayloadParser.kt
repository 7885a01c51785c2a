package parser

import android.os.Bundle
import com.moengage.core.internal.model.SdkInstance
import model.NotificationPayload
import model.PushBaseRequest

/**
 * Reads a push payload: gcm_campaign_id, and moe_sticky, moe_notification_tag and
 * moe_skip_inbox (push data values are text).
 */
class PayloadParser(private val sdkInstance: SdkInstance) {

    fun parsePayload(payload: Bundle): NotificationPayload {
        return NotificationPayload(
            payload.getString("gcm_campaign_id", ""),
            payload,
            PushBaseRequest(
                payload.getString("moe_sticky").toBoolean(),
                payload.getString("moe_notification_tag"),
                payload.getString("moe_skip_inbox").toBoolean()
            )
        )
    }
}
