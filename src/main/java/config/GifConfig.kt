package config

/**
 * a(): the manufacturers (upper case) whose devices show animated pushes only from an API level
 * on (-1: never).
 */
class GifConfig(private val blackListedOems: Map<String, Int> = emptyMap()) {

    fun a(): Map<String, Int> = blackListedOems
}
