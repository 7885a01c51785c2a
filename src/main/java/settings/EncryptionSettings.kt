package settings

/**
 * Storage encryption settings of the initialisation config.
 */
class EncryptionSettings(private val options: EncryptionOptions) {

    fun a(): EncryptionOptions = options
}
