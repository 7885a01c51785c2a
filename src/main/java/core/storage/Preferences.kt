/*
 * Keeps strings, longs and booleans in SharedPreferences. Without a key they are stored as they
 * are; with a key every value becomes text and is AES-GCM encrypted. The typed getters and putters
 * go through getString and putString in encrypted mode, and those call encrypt and decrypt.
 */
package core.storage

import android.content.SharedPreferences
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * An SDK instance's preferences. Without a key values are stored as they are; with the keystore
 * key (ENCRYPTED_V2) every value is stored as text, AES-GCM encrypted: Base64 of the IV the cipher
 * chose followed by the cipher text.
 */
class Preferences(private val sharedPreferences: SharedPreferences, private val key: SecretKey?) {

    fun getString(key: String, defaultValue: String?): String? {
        // The contains check comes first, so a missing key returns the default instead of
        // decrypting nothing. In encrypted mode a present value is always text, hence the non-null
        // assertion.
        if (!sharedPreferences.contains(key)) return defaultValue
        return if (this.key == null) sharedPreferences.getString(key, defaultValue) else decrypt(sharedPreferences.getString(key, null)!!)
    }

    fun putString(key: String, value: String) {
        sharedPreferences.edit().putString(key, if (this.key == null) value else encrypt(value)).apply()
    }

    fun getLong(key: String, defaultValue: Long): Long {
        if (this.key == null) return sharedPreferences.getLong(key, defaultValue)
        // Encrypted longs are decimal text, so 42 is stored as "42". A missing key gives null and
        // falls back to defaultValue.
        return getString(key, null)?.toLong() ?: defaultValue
    }

    fun putLong(key: String, value: Long) {
        if (this.key == null) sharedPreferences.edit().putLong(key, value).apply() else putString(key, value.toString())
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        if (this.key == null) return sharedPreferences.getBoolean(key, defaultValue)
        return getString(key, null)?.toBoolean() ?: defaultValue
    }

    fun putBoolean(key: String, value: Boolean) {
        if (this.key == null) sharedPreferences.edit().putBoolean(key, value).apply() else putString(key, value.toString())
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // The IV chosen by the cipher is placed before the cipher text. NO_WRAP keeps the Base64
        // on one line, matching how decrypt reads it.
        return Base64.encodeToString(cipher.iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    private fun decrypt(value: String): String {
        val data = Base64.decode(value, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV and the tag is 128 bits. The rest, from offset 12, is
        // cipher text plus tag. doFinal throws if the tag does not verify.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
        return String(cipher.doFinal(data, 12, data.size - 12))
    }
}
