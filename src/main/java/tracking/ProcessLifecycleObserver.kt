package tracking

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.core.InstanceRegistry
import app.core.SdkInitializer
import com.moengage.core.internal.model.SdkInstance

/**
 * The app coming to the foreground is an app open for the instance, going to the background an
 * app close.
 */
class ProcessLifecycleObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // An instance replaced by initialising its app id again no longer answers.
        if (InstanceRegistry.getAllInstances()[sdkInstance.instanceMeta.instanceId] !== sdkInstance) return
        val controller = SdkInitializer.getCoreController(sdkInstance.instanceMeta.instanceId) ?: return
        when (event) {
            Lifecycle.Event.ON_START -> controller.onAppOpen(context)
            Lifecycle.Event.ON_STOP -> controller.onAppClose(context)
            else -> {}
        }
    }
}
