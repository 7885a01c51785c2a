/*
 * Forwards activity starts to TrackingHandler. That handler drops a start for a replaced instance
 * or an opted-out screen, and otherwise posts an ACTIVITY_START event to the instance's task
 * queue.
 */
package tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.moengage.core.internal.model.SdkInstance

/**
 * Hands each activity start to the [TrackingHandler].
 */
class ActivityCallbacks(
    private val sdkInstance: SdkInstance,
    private val trackingHandler: TrackingHandler
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityStarted(activity: Activity) = trackingHandler.onActivityStart(activity)

    /**
     * Every other lifecycle callback is left empty, so only starts are tracked.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
