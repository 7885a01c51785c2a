package settings

/**
 * Storage encryption settings of the initialisation config.
 */
class EncryptionSettings(val options: EncryptionOptions)
