package config

/**
 * The manufacturers (upper case) whose devices show animated pushes only from an API level
 * on (-1: never).
 */
class GifConfig(val blackListedOems: Map<String, Int> = emptyMap())
