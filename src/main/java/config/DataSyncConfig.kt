package config

/**
 * When an instance's data is sent: at once on app close, or after a delay (seconds); and whether
 * it is also sent periodically in the background, and how often (seconds).
 */
class DataSyncConfig(
    val isInstantSyncOnAppClose: Boolean = false,
    val appCloseSyncDelay: Long = 3,
    val isPeriodicSyncEnabled: Boolean = false,
    val periodicSyncInterval: Long = 900
)
