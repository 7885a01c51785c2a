package app.crypto

/**
 * Direction of a [CipherJob].
 */
enum class CryptographyType {
    ENCRYPT,
    DECRYPT
}
