package parser

import android.os.Bundle
import com.moengage.core.internal.model.SdkInstance
import model.NotificationPayload
import model.PushBaseRequest

/**
 * Reads a push payload: campaign_id, and sticky, notification_tag and
 * skip_inbox (push data values are text).
 */
class PayloadParser(private val sdkInstance: SdkInstance) {

    fun parsePayload(payload: Bundle): NotificationPayload {
        return NotificationPayload(
            payload.getString("campaign_id", ""),
            payload,
            PushBaseRequest(
                payload.getString("sticky").toBoolean(),
                payload.getString("notification_tag"),
                payload.getString("skip_inbox").toBoolean()
            )
        )
    }
}
