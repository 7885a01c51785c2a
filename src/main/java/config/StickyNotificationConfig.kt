package config

/**
 * Whether the sticky flag of pushes is ignored on API 30 and below.
 */
class StickyNotificationConfig(val ignoreStickyBelowApi31: Boolean = false)
