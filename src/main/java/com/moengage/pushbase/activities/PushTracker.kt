package com.moengage.pushbase.activities

import android.app.Activity
import android.os.Bundle
import app.analytics.AnalyticsHelper
import app.core.InstanceRegistry
import app.properties.Properties

/**
 * Opened by a notification click with the push payload as its extras: tracks the click for the
 * instance of the payload's app_id (or the default instance), opens the app and closes.
 */
class PushTracker : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val payload = intent.extras ?: Bundle()
        val instance = payload.getString("app_id")?.let { InstanceRegistry.getAllInstances()[it] }
            ?: InstanceRegistry.getAllInstances().values.firstOrNull { it.instanceMeta.isDefaultInstance }
        if (instance != null) {
            AnalyticsHelper.trackEvent(
                this, "NOTIFICATION_CLICKED_MOE",
                Properties().addAttribute("campaign_id", payload.getString("campaign_id", ""))
                    .addAttribute("source", "notification"),
                instance.instanceMeta.instanceId
            )
        }
        packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it.putExtras(payload)) }
        finish()
    }
}
