package encryption

/**
 * Whether the instance's database was last set up encrypted.
 */
enum class StorageEncryptionState {
    ENCRYPTED,
    NON_ENCRYPTED
}
