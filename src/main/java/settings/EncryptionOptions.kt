package settings

/**
 * Whether the instance's database and preferences are encrypted.
 */
class EncryptionOptions(private val isEnabled: Boolean) {

    fun a(): Boolean = isEnabled
}
