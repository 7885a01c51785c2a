package config

/**
 * Whether the instance fetches missed pushes in the background.
 */
class PushAmpConfig(private val isEnabled: Boolean = false) {

    fun a(): Boolean = isEnabled
}
