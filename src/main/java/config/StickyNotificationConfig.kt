package config

/**
 * a(): whether the sticky flag of pushes is ignored on API 30 and below.
 */
class StickyNotificationConfig(private val ignoreStickyBelowApi31: Boolean = false) {

    fun a(): Boolean = ignoreStickyBelowApi31
}
