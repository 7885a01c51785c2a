package app.analytics

import android.content.Context
import app.core.SdkInitializer
import app.properties.Properties

/**
 * Tracks an event for the instance of an app id through its core.
 */
object AnalyticsHelper {

    fun trackEvent(context: Context, eventName: String, properties: Properties, instanceId: String) {
        SdkInitializer.getCoreController(instanceId)?.trackEvent(context, eventName, properties)
    }
}
