/*
 * Derives per-instance storage names and wraps storage deletion and data encryption for the SDK.
 * Each name helper returns the base name for the default instance and appends the instance id
 * otherwise, so each non-default instance gets names of its own; the common preference file is the
 * one name with no id. The encryption helpers fetch the data encryption key from
 * EncryptionKeyProvider on each call and pass it to CryptoEngine with AES_256_GCM.
 */
package core.storage

import android.content.Context
import android.content.SharedPreferences
import app.crypto.Algorithm
import com.moengage.core.internal.model.SdkInstance
import config.StorageConfig
import encryption.SharedPrefEncryptionVersion
import model.InstanceMeta
import security.CryptoEngine
import settings.EncryptionOptions
import settings.EncryptionSettings

internal object StorageUtils {

    private const val TAG = "Core_StorageUtils"

    /**
     * Chooses the database name from the current configuration, not from the saved encryption
     * state.
     */
    fun getInteractionsStorageName(sdkInstance: SdkInstance): String {
        val isStorageEncrypted = sdkInstance.initConfig.encryptionSettings.options.isEnabled
        return if (isStorageEncrypted) {
            getEncryptedInteractionsName(sdkInstance.instanceMeta)
        } else {
            getInteractionsName(sdkInstance.instanceMeta)
        }
    }

    fun getInteractionsName(instanceMeta: InstanceMeta): String {
        // For example, a non-default instance with id abc gets MOEInteractions_abc.
        return if (instanceMeta.isDefaultInstance) "MOEInteractions" else "MOEInteractions_${instanceMeta.instanceId}"
    }

    fun getPrefsName(instanceMeta: InstanceMeta): String {
        return if (instanceMeta.isDefaultInstance) "pref_moe" else "pref_moe_${instanceMeta.instanceId}"
    }

    fun getEncryptedInteractionsName(instanceMeta: InstanceMeta): String {
        return if (instanceMeta.isDefaultInstance) {
            "MOEInteractions_Encrypted"
        } else "MOEInteractions_Encrypted_${instanceMeta.instanceId}"
    }

    fun getEncryptedPrefsName(instanceMeta: InstanceMeta): String {
        return if (instanceMeta.isDefaultInstance) {
            "pref_moe_encrypted"
        } else "pref_moe_encrypted_${instanceMeta.instanceId}"
    }

    fun getSharedPrefKeyName(sdkInstance: SdkInstance): String {
        return if (sdkInstance.instanceMeta.isDefaultInstance) {
            "MoEngageSharedPrefKey"
        } else {
            "MoEngageSharedPrefKey_${sdkInstance.instanceMeta.instanceId}"
        }
    }

    fun getSharedPreferences(context: Context): SharedPreferences {
        // This file has one fixed name, so every instance shares it.
        return context.getSharedPreferences("pref_moe_common", Context.MODE_PRIVATE)
    }

    fun getSharedPreferences(context: Context, prefName: String): SharedPreferences {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
    }

    fun getPrefsNameForState(
        instanceMeta: InstanceMeta,
        sharedPrefState: SharedPrefEncryptionVersion
    ): String {
        // ENCRYPTED_V1 and ENCRYPTED_V2 both map to the same encrypted preferences name; only
        // NON_ENCRYPTED maps to the plain one.
        return when (sharedPrefState) {
            SharedPrefEncryptionVersion.NON_ENCRYPTED -> getPrefsName(instanceMeta)
            else -> getEncryptedPrefsName(instanceMeta)
        }
    }

    fun clearEncryptedSharedPreferences(
        context: Context,
        instance: SdkInstance
    ) {
        try {
            instance.logger.log { "$TAG clearEncryptedSharedPreferences(): clearing shared preferences" }
            val prefsName = getEncryptedPrefsName(instance.instanceMeta)
            instance.logger.log { "$TAG clearEncryptedSharedPreferences(): deleting shared preferences : $prefsName" }
            deleteSharedPreferences(context, prefsName)
        } catch (t: Throwable) {
            instance.logger.log(1, t) { "$TAG clearEncryptedSharedPreferences(): " }
        }
    }

    fun clearEncryptedStorage(
        context: Context,
        sdkInstance: SdkInstance
    ) {
        try {
            sdkInstance.logger.log { "$TAG clearEncryptedStorage(): will clear storage" }

            // Each helper catches and logs its own errors, so a failure while deleting the
            // preferences still lets the database deletion run.
            clearEncryptedSharedPreferences(context, sdkInstance)
            deleteEncryptedDatabase(context, sdkInstance)

            sdkInstance.logger.log { "$TAG clearEncryptedStorage(): completed" }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$TAG clearEncryptedStorage(): " }
        }
    }

    fun deleteDatabase(context: Context, databaseName: String) {
        context.deleteDatabase(databaseName)
    }

    fun deleteEncryptedDatabase(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$TAG deleteEncryptedDatabase(): deleting encrypted storage" }
            val config = StorageConfig(sdkInstance.instanceMeta.instanceId)
            // The database name is read from the instanceMeta of a copy built with encryption
            // enabled. getEncryptedInteractionsName uses only instanceMeta, so the name matches
            // the caller's instance.
            config.encryptionSettings = EncryptionSettings(EncryptionOptions(true))

            val name = getEncryptedInteractionsName(
                SdkInstance(
                    sdkInstance.instanceMeta,
                    config,
                    sdkInstance.remoteConfig
                ).instanceMeta
            )
            deleteDatabase(context, name)
            sdkInstance.logger.log { "$TAG deleteEncryptedDatabase(): completed" }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$TAG deleteEncryptedDatabase(): " }
        }
    }

    fun deleteSharedPreferences(context: Context, name: String) {
        context.deleteSharedPreferences(name)
    }

    /**
     * Returns the input unchanged when the configuration has encryption off, so callers can use it
     * under either setting.
     */
    fun encryptIfEnabled(context: Context, sdkInstance: SdkInstance, data: String): String {
        val isStorageEncrypted = sdkInstance.initConfig.encryptionSettings.options.isEnabled
        if (isStorageEncrypted) {
            return encryptData(context, sdkInstance, data)
        }
        return data
    }

    /**
     * Mirrors encryptIfEnabled and decides from the same configuration flag.
     */
    fun decryptIfEnabled(context: Context, sdkInstance: SdkInstance, data: String): String {
        val isStorageEncrypted = sdkInstance.initConfig.encryptionSettings.options.isEnabled
        if (isStorageEncrypted) {
            return decryptData(context, sdkInstance, data)
        }
        return data
    }

    fun encryptData(context: Context, sdkInstance: SdkInstance, data: String): String {
        // A key created by getDataEncryptionKey is 32 ASCII characters, which toByteArray turns
        // into 32 UTF-8 bytes, the key size of AES-256. Only the second element of the returned
        // pair is kept.
        return CryptoEngine.encrypt(
            Algorithm.AES_256_GCM,
            EncryptionKeyProvider().getDataEncryptionKey(context, sdkInstance).toByteArray(),
            data
        ).second
    }

    fun decryptData(context: Context, sdkInstance: SdkInstance, data: String): String {
        // Builds a new EncryptionKeyProvider and reads the stored key on every call, so encrypt
        // and decrypt use the same key as long as the "data_encryption" entry stays unchanged.
        return CryptoEngine.decrypt(
            Algorithm.AES_256_GCM,
            EncryptionKeyProvider().getDataEncryptionKey(context, sdkInstance).toByteArray(),
            data
        )
    }

}
