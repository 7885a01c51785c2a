/*
 * Keeps one InboxRepository per SDK instance id. Each is built lazily over a local repository that
 * uses the application context and the instance's data accessor. Lookups read the concurrent map
 * without locking; only creation is locked on the class.
 */
package inbox.core

import android.content.Context
import app.core.StorageProvider
import utils.CoreUtils
import com.moengage.core.internal.model.SdkInstance
import inbox.core.repository.InboxRepository
import inbox.core.storage.InboxLocalRepository
import java.util.concurrent.ConcurrentHashMap

internal object InboxRepositoryCache {
    private val cache: MutableMap<String, InboxRepository> = ConcurrentHashMap()

    fun getRepository(context: Context, sdkInstance: SdkInstance): InboxRepository {
        val appContext = CoreUtils.getApplicationContext(context)
        // Fast path: a cached repository is returned without taking the lock.
        var repositoryImpl: InboxRepository? = cache[sdkInstance.instanceMeta.instanceId]
        if (repositoryImpl == null) {
            // Checked again under the lock so each instance gets a single repository.
            synchronized(InboxRepositoryCache::class.java) {
                repositoryImpl = cache[sdkInstance.instanceMeta.instanceId]
                if (repositoryImpl == null) {
                    val localRepository = InboxLocalRepository(
                        appContext,
                        StorageProvider.getDataAccessor(appContext, sdkInstance),
                        sdkInstance
                    )
                    repositoryImpl = InboxRepository(localRepository)
                }
                // Written back even when found under the lock, which only stores the same object
                // again.
                cache[sdkInstance.instanceMeta.instanceId] = repositoryImpl!!
            }
        }

        return repositoryImpl!!
    }
}
