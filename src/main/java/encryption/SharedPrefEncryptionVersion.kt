package encryption

/**
 * How the instance's preferences are stored: plain, encrypted with the data key (V1), or encrypted
 * with the keystore key (V2).
 */
enum class SharedPrefEncryptionVersion {
    NON_ENCRYPTED,
    ENCRYPTED_V1,
    ENCRYPTED_V2
}
