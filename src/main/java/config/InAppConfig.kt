package config

/**
 * In-app settings: the activities (full class names) on which no campaign shows.
 */
class InAppConfig(private val blockedActivities: Set<String> = emptySet()) {
    fun b(): Set<String> = blockedActivities
}
