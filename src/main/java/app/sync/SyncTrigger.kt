package app.sync

/**
 * What started a data sync.
 */
enum class SyncTrigger {
    APP_BACKGROUND,
    APP_BACKGROUND_FALLBACK,
    APP_BACKGROUND_PERIODIC_FLUSH,
    LOGOUT
}
