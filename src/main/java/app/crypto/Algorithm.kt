package app.crypto

/**
 * Cipher used for the SDK's stored data.
 */
enum class Algorithm {
    AES_256_GCM
}
