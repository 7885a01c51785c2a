package app.core

import com.moengage.core.internal.model.SdkInstance
import java.util.concurrent.ConcurrentHashMap

/**
 * Every SDK instance initialised in this process, by instance id.
 */
object InstanceRegistry {

    private val instanceMap = ConcurrentHashMap<String, SdkInstance>()

    val instances: Map<String, SdkInstance> get() = instanceMap

    fun getAllInstances(): Map<String, SdkInstance> = instanceMap

    fun addInstance(sdkInstance: SdkInstance) {
        instanceMap[sdkInstance.instanceMeta.instanceId] = sdkInstance
    }
}
