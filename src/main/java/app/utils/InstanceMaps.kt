package app.utils

import com.moengage.core.internal.model.SdkInstance

/**
 * The data sync settings of all instances taken together: an instant sync or a periodic sync if
 * any instance wants one, and the shortest delay and interval among them (seconds).
 */
object InstanceMaps {

    fun shouldSyncOnAppCloseInstantly(instances: Map<String, SdkInstance>): Boolean =
        instances.values.any { it.initConfig.dataSync.isInstantSyncOnAppClose }

    fun getAppCloseSyncDelay(instances: Map<String, SdkInstance>): Long =
        instances.values.minOfOrNull { it.initConfig.dataSync.appCloseSyncDelay } ?: 3

    fun isBackgroundSyncEnabled(instances: Map<String, SdkInstance>): Boolean =
        instances.values.any { it.initConfig.dataSync.isPeriodicSyncEnabled }

    fun getBackgroundSyncInterval(instances: Map<String, SdkInstance>, syncType: String): Long =
        instances.values.filter { it.initConfig.dataSync.isPeriodicSyncEnabled }
            .minOfOrNull { it.initConfig.dataSync.periodicSyncInterval } ?: 900
}
