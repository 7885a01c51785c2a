package settings

/**
 * Whether the instance's database and preferences are encrypted.
 */
class EncryptionOptions(val isEnabled: Boolean)
