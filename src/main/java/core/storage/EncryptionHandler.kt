/*
 * Reconciles how this SDK instance's local storage is encrypted with what its current
 * configuration asks for. setUpStorage reads the saved storage state and the saved shared
 * preference encryption version, and fills in a missing version with resolveSharedPrefState. It
 * then clears encrypted storage, encrypts plain storage, or migrates the preferences to
 * ENCRYPTED_V2. Only after that branch does it save the configured state through
 * storeCurrentState, so the next run compares against it. Every step runs inside one try block, so
 * a thrown error is logged and the saved state stays as it was.
 */
package core.storage

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import encryption.SharedPrefEncryptionVersion
import encryption.StorageEncryptionState

internal class EncryptionHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {

    private val tag = "Core_EncryptionHandler"

    /**
     * Picks the shared preference version to migrate from. A saved value wins; with none saved,
     * the version is inferred from the storage state. For example, no saved version with ENCRYPTED
     * storage gives ENCRYPTED_V1, which setUpStorage then moves to ENCRYPTED_V2 if encryption is
     * still on.
     */
    private fun resolveSharedPrefState(
        sharedPrefState: SharedPrefEncryptionVersion?,
        shouldEncrypt: Boolean
    ): SharedPrefEncryptionVersion {
        return sharedPrefState ?: if (shouldEncrypt) {
            SharedPrefEncryptionVersion.ENCRYPTED_V1
        } else SharedPrefEncryptionVersion.NON_ENCRYPTED
    }

    private fun onStorageEncryptionDisabled(
        context: Context,
        instance: SdkInstance,
        sharedPrefState: SharedPrefEncryptionVersion
    ) {
        instance.logger.log { "$tag onStorageEncryptionDisabled() : Storage Encryption is disabled, will clear the shared pref: $sharedPrefState" }
        // Deletes both the encrypted preferences file and the encrypted database; the version
        // argument is only logged.
        StorageUtils.clearEncryptedStorage(context, instance)
    }

    private fun onStorageEncryptionEnabled(
        context: Context,
        instance: SdkInstance
    ) {
        instance.logger.log { "$tag onStorageEncryptionEnabled() : Storage Encryption is enabled, will encrypt stored data" }
        val storageMigrator = StorageMigrator(context, instance)
        // The source is always NON_ENCRYPTED here, whatever preference version was resolved,
        // because this path is reached only when storage was saved as NON_ENCRYPTED.
        storageMigrator.migrateToEncryptedStorage(SharedPrefEncryptionVersion.NON_ENCRYPTED)
    }

    fun setUpStorage() {
        try {
            sdkInstance.logger.log { "$tag setUpStorage(): " }
            // Both saved states are keyed by this instance id, so each SDK instance is reconciled
            // on its own.
            val instanceId = sdkInstance.instanceMeta.instanceId

            val localStorageManager = StorageModule.getLocalStorageManager()
            val storageEncryptionState = localStorageManager
                .getStorageEncryptionState(context, instanceId)

            val preferencesState = localStorageManager
                .getSharedPrefEncryptionVersion(context, instanceId)
            val sharedPrefEncryptionVersion =
                resolveSharedPrefState(
                    preferencesState,
                    storageEncryptionState == StorageEncryptionState.ENCRYPTED
                )
            // The decision uses the live configuration, while the two states read above hold what
            // the last completed run stored.
            val isEnabled = sdkInstance.initConfig.encryptionSettings.options.isEnabled
            sdkInstance.logger.log { "$tag setUpStorage(): Storage encryption: saved storageEncryptionState : $storageEncryptionState, sharedPrefEncryptionVersion = $sharedPrefEncryptionVersion, shouldEncryptStorage: $isEnabled" }
            // Storage encryption is now disabled but was enabled earlier:
            // clear the encrypted preferences and storage
            if (!isEnabled && storageEncryptionState == StorageEncryptionState.ENCRYPTED) {
                sdkInstance.logger.log { "$tag setUpStorage(): disabling storage encryption " }
                onStorageEncryptionDisabled(context, sdkInstance, sharedPrefEncryptionVersion)
                // Storage encryption is now enabled but was disabled earlier:
                // encrypt the stored data
            } else if (isEnabled && storageEncryptionState == StorageEncryptionState.NON_ENCRYPTED) {
                sdkInstance.logger.log { "$tag setUpStorage(): enabling storage encryption " }
                onStorageEncryptionEnabled(context, sdkInstance)
                // Storage is already encrypted but the shared preferences use an older encryption version
            } else if (isEnabled && storageEncryptionState == StorageEncryptionState.ENCRYPTED && sharedPrefEncryptionVersion != SharedPrefEncryptionVersion.ENCRYPTED_V2) {
                sdkInstance.logger.log { "$tag setUpStorage(): migrating shared pref " }
                StorageMigrator(context, sdkInstance)
                    .migrateSharedPreferences(sharedPrefEncryptionVersion)
            }

            // Enabled config is saved as ENCRYPTED with ENCRYPTED_V2, and disabled config as
            // NON_ENCRYPTED with NON_ENCRYPTED. This step also runs when no branch above matched,
            // such as disabled config with plain storage.
            storeCurrentState(
                when (sdkInstance.initConfig.encryptionSettings.options.isEnabled) {
                    true -> StorageEncryptionState.ENCRYPTED
                    false -> StorageEncryptionState.NON_ENCRYPTED
                },
                when (sdkInstance.initConfig.encryptionSettings.options.isEnabled) {
                    true -> SharedPrefEncryptionVersion.ENCRYPTED_V2
                    false -> SharedPrefEncryptionVersion.NON_ENCRYPTED
                }
            )
            sdkInstance.logger.log { "$tag setUpStorage(): storage setup completed " }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag setUpStorage() " }
        }
    }

    /**
     * Save the current encryption state in local storage
     * This will be compared with the configuration before migration.
     */
    fun storeCurrentState(
        storageEncryptionState: StorageEncryptionState,
        sharedPrefState: SharedPrefEncryptionVersion
    ) {
        sdkInstance.logger.log { "$tag storeCurrentState(): " }
        val localStorageManager = StorageModule.getLocalStorageManager()
        // Writes the storage state before the preference version; nothing here catches errors, so
        // a failure in the first write skips the second.
        localStorageManager
            .storeStorageEncryptionState(context, sdkInstance.instanceMeta.instanceId, storageEncryptionState)
        localStorageManager
            .storeSharedPrefEncryptionVersion(context, sdkInstance.instanceMeta.instanceId, sharedPrefState)
    }
}
