package core.storage

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import encryption.SharedPrefEncryptionVersion
import encryption.StorageEncryptionState

/**
 * Where an instance's storage lives: its saved encryption state (in the common preferences), its
 * key-value store and its preferences.
 */
internal object StorageModule {

    fun getLocalStorageManager(): LocalStorageManager = LocalStorageManager

    /**
     * The encrypted preferences under the keystore key named by StorageUtils.getSharedPrefKeyName,
     * so the data key kept here does not depend on itself.
     */
    fun getKeyValueStore(context: Context, sdkInstance: SdkInstance): Preferences {
        return Preferences(
            StorageUtils.getSharedPreferences(context, StorageUtils.getEncryptedPrefsName(sdkInstance.instanceMeta)),
            EncryptionKeyProvider().getSecretKey(StorageUtils.getSharedPrefKeyName(sdkInstance))
        )
    }

    /**
     * The preferences the instance uses now: the key-value store when storage encryption is on,
     * the plain file otherwise.
     */
    fun getPreferences(context: Context, sdkInstance: SdkInstance): Preferences {
        if (sdkInstance.initConfig.encryptionSettings.options.isEnabled) return getKeyValueStore(context, sdkInstance)
        return Preferences(StorageUtils.getSharedPreferences(context, StorageUtils.getPrefsName(sdkInstance.instanceMeta)), null)
    }

    object LocalStorageManager {

        fun getStorageEncryptionState(context: Context, instanceId: String): StorageEncryptionState? {
            return StorageUtils.getSharedPreferences(context).getString("storage_encryption_state_$instanceId", null)
                ?.let { StorageEncryptionState.valueOf(it) }
        }

        fun getSharedPrefEncryptionVersion(context: Context, instanceId: String): SharedPrefEncryptionVersion? {
            return StorageUtils.getSharedPreferences(context).getString("shared_pref_encryption_version_$instanceId", null)
                ?.let { SharedPrefEncryptionVersion.valueOf(it) }
        }

        fun storeStorageEncryptionState(context: Context, instanceId: String, state: StorageEncryptionState) {
            StorageUtils.getSharedPreferences(context).edit().putString("storage_encryption_state_$instanceId", state.name).apply()
        }

        fun storeSharedPrefEncryptionVersion(context: Context, instanceId: String, version: SharedPrefEncryptionVersion) {
            StorageUtils.getSharedPreferences(context).edit().putString("shared_pref_encryption_version_$instanceId", version.name).apply()
        }
    }
}
