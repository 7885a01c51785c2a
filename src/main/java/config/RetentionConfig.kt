package config

/**
 * How long stored records are kept: a(), the retention of synced crashes in milliseconds.
 */
class RetentionConfig(private val syncedCrashRetention: Long = 7 * 24 * 60 * 60 * 1000L) {

    fun a(): Long = syncedCrashRetention
}
