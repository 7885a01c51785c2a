package host

import android.content.ContentValues
import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.core.SdkInitializer
import app.core.StorageProvider
import accessor.QueryParams
import config.StorageConfig
import core.storage.StorageModule
import core.storage.StorageUtils
import keystore.AndroidKeyStoreProvider
import settings.EncryptionOptions
import settings.EncryptionSettings

/**
 * The engagement SDK's example (`./start sdk KEY=VALUE...`): initialises the instance for APP_ID
 * once per step of ENCRYPTION (a comma-separated list of on/off), storing a user attribute in each
 * step, and prints what its storage holds after each.
 */
object SdkExample {

    @JvmStatic
    fun run(extras: Map<String, String>) {
        AndroidKeyStoreProvider.install()
        val context: Context = RuntimeEnvironment.getApplication()
        val appId = extras["APP_ID"] ?: "demo-app"
        for ((step, encryption) in (extras["ENCRYPTION"] ?: "off").split(",").withIndex()) {
            val config = StorageConfig(appId)
            config.setEncryptionSettings(EncryptionSettings(EncryptionOptions(encryption == "on")))
            val sdkInstance = SdkInitializer.initialise(context, config)

            val accessor = StorageProvider.getDataAccessor(context, sdkInstance)
            accessor.preference.putString("last_step", "step $step")
            accessor.localDatabase.insert("ATTRIBUTE_CACHE", ContentValues().apply {
                put("name", "step_$step")
                put("value", StorageUtils.encryptIfEnabled(context, sdkInstance, "value of step $step"))
                put("last_tracked_time", System.currentTimeMillis())
                put("datatype", "string")
            })

            val manager = StorageModule.getLocalStorageManager()
            println("STEP $step encryption=$encryption state=${manager.getStorageEncryptionState(context, appId)}" +
                    " prefs=${manager.getSharedPrefEncryptionVersion(context, appId)}")
            println("DATABASES ${context.databaseList().filter { !it.endsWith("-journal") }.sorted()}")
            println("PREFERENCE last_step=${accessor.preference.getString("last_step", null)}")
            accessor.localDatabase.query("ATTRIBUTE_CACHE", QueryParams(arrayOf("name", "value"))).use {
                while (it.moveToNext()) {
                    println("ATTRIBUTE ${it.getString(0)} stored=${it.getString(1)}" +
                            " read=${StorageUtils.decryptIfEnabled(context, sdkInstance, it.getString(1))}")
                }
            }
        }
    }
}
