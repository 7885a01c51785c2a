package model

import android.os.Bundle

/**
 * A received push: its campaign, the payload as it came, and how it is shown.
 */
class NotificationPayload(val campaignId: String, val pushPayload: Bundle, val baseRequest: PushBaseRequest)
