/*
 * Opens each instance's storage once and caches it by instance id, together with the SdkInstance
 * object it was opened for. When an app id is initialised again, a new SdkInstance arrives, and
 * the old database is closed and replaced. Each meta handler is new but shares the cached
 * accessor.
 */
package app.core

import accessor.DataAccessor
import android.content.Context
import app.database.LocalDatabase
import com.moengage.core.internal.model.SdkInstance
import core.storage.StorageModule
import core.storage.StorageUtils

/**
 * Each instance's storage, opened once per instance: its preferences and its database (encrypted
 * or plain, by its config).
 */
object StorageProvider {

    private val accessors = HashMap<String, Pair<SdkInstance, DataAccessor>>()

    fun getDataAccessor(context: Context, sdkInstance: SdkInstance): DataAccessor {
        synchronized(accessors) {
            val instanceId = sdkInstance.instanceMeta.instanceId
            val cached = accessors[instanceId]
            // Identity check: an instance object made again for the same id does not match, so it
            // gets new storage.
            if (cached != null && cached.first === sdkInstance) return cached.second
            // The replaced accessor's database is closed before its cache entry is overwritten.
            cached?.second?.localDatabase?.close()
            val appContext = context.applicationContext
            val accessor = DataAccessor(
                StorageModule.getPreferences(appContext, sdkInstance),
                LocalDatabase(appContext, StorageUtils.getInteractionsStorageName(sdkInstance))
            )
            accessors[instanceId] = sdkInstance to accessor
            return accessor
        }
    }

    fun getMetaHandler(context: Context, sdkInstance: SdkInstance): MetaHandler =
        MetaHandler(getDataAccessor(context, sdkInstance))

    fun getDataTaskHandler(sdkInstance: SdkInstance): DataTaskHandler = DataTaskHandler(sdkInstance)
}
