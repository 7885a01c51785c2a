package app.core

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import config.RemoteConfig
import config.StorageConfig
import core.storage.EncryptionHandler
import model.InstanceMeta

/**
 * Starts the SDK for one app id: creates its instance with the given config, registers it and
 * sets up its storage. Initialising the same app id again replaces the instance.
 */
object SdkInitializer {

    @JvmStatic
    @JvmOverloads
    fun initialise(context: Context, config: StorageConfig, isDefaultInstance: Boolean = true): SdkInstance {
        val sdkInstance = SdkInstance(InstanceMeta(config.appId, isDefaultInstance), config, RemoteConfig())
        InstanceRegistry.addInstance(sdkInstance)
        EncryptionHandler(context.applicationContext, sdkInstance).setUpStorage()
        return sdkInstance
    }
}
