package config

/**
 * In-app settings: the activities (full class names) on which no campaign shows.
 */
class InAppConfig(val blockedActivities: Set<String> = emptySet())
