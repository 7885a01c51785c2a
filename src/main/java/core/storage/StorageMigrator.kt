package core.storage

import accessor.QueryParams
import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import app.core.SdkInitializer
import app.database.LocalDatabase
import com.moengage.core.internal.model.SdkInstance
import config.StorageConfig
import encryption.SharedPrefEncryptionVersion

/**
 * Moves an instance's plain storage into its encrypted storage: preferences into the keystore
 * encrypted file (ENCRYPTED_V2), database rows into the encrypted database with their value
 * columns encrypted under the data key (the inbox module moves its own table). The plain copies
 * are deleted once moved.
 */
internal class StorageMigrator(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "Core_StorageMigrator"

    fun migrateToEncryptedStorage(sharedPrefState: SharedPrefEncryptionVersion) {
        sdkInstance.logger.log { "$tag migrateToEncryptedStorage(): from $sharedPrefState" }
        migrateSharedPreferences(sharedPrefState)
        val plainName = StorageUtils.getInteractionsName(sdkInstance.instanceMeta)
        val plain = LocalDatabase(context, plainName)
        val encrypted = LocalDatabase(context, StorageUtils.getEncryptedInteractionsName(sdkInstance.instanceMeta))
        try {
            for (table in LocalDatabase.TABLES.filter { it.isCoreTable }) {
                plain.query(table.name, QueryParams(arrayOf("*"))).use { cursor ->
                    while (cursor.moveToNext()) {
                        val values = ContentValues()
                        DatabaseUtils.cursorRowToContentValues(cursor, values)
                        for (column in table.encryptedColumns) {
                            val value = values.getAsString(column) ?: continue
                            values.put(column, StorageUtils.encryptData(context, sdkInstance, value))
                        }
                        encrypted.insert(table.name, values)
                    }
                }
            }
            val plainInstance = SdkInstance(sdkInstance.instanceMeta, StorageConfig(sdkInstance.instanceMeta.instanceId), sdkInstance.remoteConfig)
            SdkInitializer.getInboxHandler(sdkInstance.instanceMeta.instanceId)
                ?.onDatabaseMigration(context, plainInstance, sdkInstance, plain, encrypted)
        } finally {
            plain.close()
            encrypted.close()
        }
        StorageUtils.deleteDatabase(context, plainName)
        sdkInstance.logger.log { "$tag migrateToEncryptedStorage(): completed" }
    }

    /**
     * Rewrites the preferences stored as [sharedPrefState] in the ENCRYPTED_V2 form: plain values
     * are encrypted (and the plain file deleted), ENCRYPTED_V1 values (data key) are decrypted and
     * encrypted again under the keystore key.
     */
    fun migrateSharedPreferences(sharedPrefState: SharedPrefEncryptionVersion) {
        sdkInstance.logger.log { "$tag migrateSharedPreferences(): from $sharedPrefState" }
        val sourceName = StorageUtils.getPrefsNameForState(sdkInstance.instanceMeta, sharedPrefState)
        val entries = StorageUtils.getSharedPreferences(context, sourceName).all.filterKeys { it != "data_encryption" }
        val target = StorageModule.getKeyValueStore(context, sdkInstance)
        for ((key, value) in entries) {
            val text = if (sharedPrefState == SharedPrefEncryptionVersion.ENCRYPTED_V1) {
                StorageUtils.decryptData(context, sdkInstance, value.toString())
            } else value.toString()
            target.putString(key, text)
        }
        if (sharedPrefState == SharedPrefEncryptionVersion.NON_ENCRYPTED) {
            StorageUtils.deleteSharedPreferences(context, sourceName)
        }
    }
}
