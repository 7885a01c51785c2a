package security

import android.util.Base64
import app.crypto.Algorithm
import app.crypto.CipherJob
import app.crypto.CryptographyType
import crypto.CryptoException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts and decrypts stored text. AES_256_GCM takes a 32-byte key; the cipher text is Base64 of
 * a fresh 12-byte IV followed by the encrypted bytes and their 128-bit tag, so it fits a TEXT
 * column.
 */
object CryptoEngine {

    private const val IV_LENGTH = 12
    private const val TAG_BITS = 128

    /**
     * Returns the job that was run and its cipher text.
     */
    fun encrypt(algorithm: Algorithm, key: ByteArray, text: String): Pair<CipherJob, String> {
        val job = CipherJob(algorithm, CryptographyType.ENCRYPT, key, text)
        return job to process(job)
    }

    fun decrypt(algorithm: Algorithm, key: ByteArray, text: String): String {
        return process(CipherJob(algorithm, CryptographyType.DECRYPT, key, text))
    }

    private fun process(job: CipherJob): String {
        if (job.key.size != 32) throw CryptoException("AES_256_GCM needs a 32-byte key, got ${job.key.size}")
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val key = SecretKeySpec(job.key, "AES")
            return if (job.cryptographyType == CryptographyType.ENCRYPT) {
                val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
                cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
                Base64.encodeToString(iv + cipher.doFinal(job.text.toByteArray()), Base64.NO_WRAP)
            } else {
                val data = Base64.decode(job.text, Base64.NO_WRAP)
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH))
                String(cipher.doFinal(data, IV_LENGTH, data.size - IV_LENGTH))
            }
        } catch (e: Exception) {
            throw CryptoException("${job.cryptographyType} failed: ${e.message}")
        }
    }
}
