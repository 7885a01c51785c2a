/*
 * Supplies keys for local data encryption. One is an AES key fetched from, or created in, the
 * Android keystore by alias. The other is a 32-character data encryption string, kept in the
 * instance's key-value store under "data_encryption" and created on first use.
 */
package core.storage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.moengage.core.internal.model.SdkInstance
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class EncryptionKeyProvider {

    /**
     * Requests a new AES key for the alias, limited to GCM mode without padding and usable without
     * user authentication.
     */
    private fun generateSecretKey(alias: String): SecretKey {
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES)
            .apply {
                init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUserAuthenticationRequired(false)
                        .build()
                )
            }.generateKey()
    }

    fun getSecretKey(alias: String): SecretKey {
        // load(null) must run before getEntry; a missing alias, or an entry that is not a secret
        // key, falls through to generating one.
        return (KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
        }.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey
            ?: generateSecretKey(alias)
    }

    fun getDataEncryptionKey(
        context: Context,
        sdkInstance: SdkInstance
    ): String {
        val keyValueStore = StorageModule.getKeyValueStore(context, sdkInstance)
        var dataEncryptionKey =
            keyValueStore.getString("data_encryption", null)

        // A blank stored value is treated like a missing one, so it is replaced and saved; later
        // calls then return the same string.
        if (dataEncryptionKey == null || dataEncryptionKey.isBlank()) {
            dataEncryptionKey = generateRandomString()
            keyValueStore.putString(
                "data_encryption",
                dataEncryptionKey
            )
        }

        return dataEncryptionKey
    }

    // Generates a random 32-character string from the characters '0' to 'z'
    private fun generateRandomString(): String {
        val length = 32
        // Range of characters to include, both ends inclusive
        val startChar = '0'
        val endChar = 'z'
        val secureRandom = SecureRandom()

        // Generate a list of random characters within the defined range
        val characters = (1..length).map {
            // nextInt(75) yields 0 to 74, since 'z' is 122 and '0' is 48, so each code point lands
            // between 48 and 122.
            val randomChar = startChar.code + secureRandom.nextInt(endChar.code - startChar.code + 1)
            randomChar
        }

        // Convert the list of characters to a string
        val stringBuilder = StringBuffer(length)
        characters.forEach {
            stringBuilder.appendCodePoint(it)
        }
        return stringBuilder.toString()
    }
}
