package config

/**
 * Whether the instance fetches missed pushes in the background.
 */
class PushAmpConfig(val isEnabled: Boolean = false)
