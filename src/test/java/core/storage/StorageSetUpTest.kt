/*
 * Runs the storage layer under Robolectric through its encryption switches for app id "app-1":
 * plain to encrypted and back, moving encrypted preferences from version one to version two, and
 * reading values back with the data key. Each test calls SdkInitializer.initialise again with a
 * new encryption flag. The assertions then inspect the resulting databases, preference files and
 * stored values to see what each switch moved, encrypted or deleted. The keystore provider must be
 * installed before any initialise call, and the @Before step does this for every test.
 */
package core.storage

import accessor.QueryParams
import android.content.ContentValues
import android.content.Context
import app.core.SdkInitializer
import app.core.StorageProvider
import com.moengage.core.internal.model.SdkInstance
import config.StorageConfig
import encryption.SharedPrefEncryptionVersion
import encryption.StorageEncryptionState
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import settings.EncryptionOptions
import settings.EncryptionSettings

@RunWith(RobolectricTestRunner::class)
class StorageSetUpTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Read after each initialise call to report the encryption state and the preference encryption
     * version recorded for "app-1".
     */
    private val manager = StorageModule.getLocalStorageManager()

    @Before
    fun installKeystore() = AndroidKeyStoreProvider.install()

    private fun initialise(encrypted: Boolean): SdkInstance {
        val config = StorageConfig("app-1")
        config.encryptionSettings = EncryptionSettings(EncryptionOptions(encrypted))
        return SdkInitializer.initialise(context, config)
    }

    private fun storeAttribute(sdkInstance: SdkInstance, value: String) {
        StorageProvider.getDataAccessor(context, sdkInstance).localDatabase.insert("ATTRIBUTES", ContentValues().apply {
            put("name", "city")
            // The value is stored exactly as encryptIfEnabled returns it, so with encryption on
            // the column holds cipher text and with it off the plain string.
            put("value", StorageUtils.encryptIfEnabled(context, sdkInstance, value))
        })
    }

    private fun storedValues(sdkInstance: SdkInstance): List<String> {
        StorageProvider.getDataAccessor(context, sdkInstance).localDatabase
            .query("ATTRIBUTES", QueryParams(arrayOf("value"))).use {
                // Pulls the first column of every row until moveToNext returns false; an empty
                // table gives an empty list.
                return generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
            }
    }

    @Test
    fun plainThenEncryptedThenPlainAgain() {
        val plain = initialise(false)
        assertEquals(StorageEncryptionState.NON_ENCRYPTED, manager.getStorageEncryptionState(context, "app-1"))
        storeAttribute(plain, "Kuala Lumpur")
        StorageProvider.getDataAccessor(context, plain).preference.putLong("last_sync", 42L)
        assertEquals(listOf("Kuala Lumpur"), storedValues(plain))

        val encrypted = initialise(true)
        assertEquals(StorageEncryptionState.ENCRYPTED, manager.getStorageEncryptionState(context, "app-1"))
        assertEquals(SharedPrefEncryptionVersion.ENCRYPTED_V2, manager.getSharedPrefEncryptionVersion(context, "app-1"))
        // Turning encryption on leaves exactly one non-journal database whose name starts with
        // MOE, the encrypted one, so the plain database is not kept beside it.
        assertEquals(listOf("MOEInteractions_Encrypted"), context.databaseList().filter { it.startsWith("MOE") && !it.endsWith("-journal") })
        val stored = storedValues(encrypted).single()
        assertNotEquals("Kuala Lumpur", stored)
        assertEquals("Kuala Lumpur", StorageUtils.decryptIfEnabled(context, encrypted, stored))
        assertEquals(42L, StorageProvider.getDataAccessor(context, encrypted).preference.getLong("last_sync", 0))
        // The preference is moved, not copied: it is gone from the plain file, and the encrypted
        // file holds it without the raw digits.
        assertFalse(context.getSharedPreferences("pref_moe", Context.MODE_PRIVATE).contains("last_sync"))
        assertFalse(context.getSharedPreferences("pref_moe_encrypted", Context.MODE_PRIVATE).getString("last_sync", "")!!.contains("42"))

        val plainAgain = initialise(false)
        assertEquals(StorageEncryptionState.NON_ENCRYPTED, manager.getStorageEncryptionState(context, "app-1"))
        assertFalse(context.databaseList().contains("MOEInteractions_Encrypted"))
        assertTrue(context.getSharedPreferences("pref_moe_encrypted", Context.MODE_PRIVATE).all.isEmpty())
        // Switching back to plain drops the encrypted database and preferences instead of
        // decrypting them, so the earlier attribute row is lost.
        assertEquals(emptyList<String>(), storedValues(plainAgain))
    }

    @Test
    fun encryptedPreferencesOfVersionOneAreMovedToVersionTwo() {
        val first = initialise(true)
        val v1Value = StorageUtils.encryptData(context, first, "en-MY")
        context.getSharedPreferences("pref_moe_encrypted", Context.MODE_PRIVATE).edit().putString("locale", v1Value).commit()
        // Writes an encryptData result straight into the encrypted preferences and records version
        // one, so the next initialise sees ENCRYPTED_V1 and must move the value to version two.
        EncryptionHandler(context, first).storeCurrentState(StorageEncryptionState.ENCRYPTED, SharedPrefEncryptionVersion.ENCRYPTED_V1)

        val second = initialise(true)
        assertEquals(SharedPrefEncryptionVersion.ENCRYPTED_V2, manager.getSharedPrefEncryptionVersion(context, "app-1"))
        assertEquals("en-MY", StorageProvider.getDataAccessor(context, second).preference.getString("locale", null))
    }

    @Test
    fun encryptedValuesReadBackWithOneDataKey() {
        val sdkInstance = initialise(true)
        val cipherText = StorageUtils.encryptIfEnabled(context, sdkInstance, "secret")
        assertNotEquals("secret", cipherText)
        assertEquals("secret", StorageUtils.decryptIfEnabled(context, sdkInstance, cipherText))

        val provider = EncryptionKeyProvider()
        val key = provider.getDataEncryptionKey(context, sdkInstance)
        // The data key is 32 characters long and the same on every call, and its plain form does
        // not appear in the data_encryption preference.
        assertEquals(32, key.length)
        assertEquals(key, provider.getDataEncryptionKey(context, sdkInstance))
        assertFalse(context.getSharedPreferences("pref_moe_encrypted", Context.MODE_PRIVATE).getString("data_encryption", "")!!.contains(key))
        assertEquals(provider.getSecretKey("MoEngageSharedPrefKey"), provider.getSecretKey("MoEngageSharedPrefKey"))

        val plain = initialise(false)
        // With encryption off, encryptIfEnabled passes the value through unchanged.
        assertEquals("secret", StorageUtils.encryptIfEnabled(context, plain, "secret"))
    }
}
