/*
 * Shows a push again when its show-notification broadcast arrives. It checks the action and picks
 * the SDK instance for the payload's app_id, or else the default instance. It then makes sure the
 * notification channel exists and builds a notification whose tap opens the push tracker intent
 * with the same payload. The payload, parsed for that instance, gives the tag the notification is
 * posted under.
 */
package com.moengage.pushbase.internal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import app.core.InstanceRegistry
import parser.PayloadParser
import pushbase.utils.createPushTrackerIntent
import pushbase.utils.getNotificationTag
import pushbase.utils.postNotification

/**
 * Gets the alarms of snoozed and remind-later pushes (MOE_ACTION_SHOW_NOTIFICATION, the payload
 * as extras) and shows the push again; a click opens [com.moengage.pushbase.activities.PushTracker].
 */
class MoEPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "MOE_ACTION_SHOW_NOTIFICATION") return
        val payload = intent.extras ?: return
        // An app_id with no registered instance falls back to the default instance; with neither,
        // the broadcast is dropped and nothing is shown.
        val instance = payload.getString("app_id")?.let { InstanceRegistry.getAllInstances()[it] }
            ?: InstanceRegistry.getAllInstances().values.firstOrNull { it.instanceMeta.isDefaultInstance } ?: return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Creating one whose id already exists does not fail, so
        // this runs on every broadcast.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The request code is the campaign_id's hash, so pushes of one campaign share a
        // PendingIntent, and FLAG_UPDATE_CURRENT puts the newest payload into it.
        val click = PendingIntent.getActivity(
            context, payload.getString("campaign_id", "").hashCode(), createPushTrackerIntent(context, payload),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, CHANNEL) else Notification.Builder(context)
        val notification = builder
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(payload.getString("title"))
            .setContentText(payload.getString("message"))
            .setContentIntent(click)
            .setAutoCancel(true)
            .build()
        postNotification(context, notification, getNotificationTag(PayloadParser(instance).parsePayload(payload)))
    }

    companion object {
        private const val CHANNEL = "engagement_default"
    }
}
