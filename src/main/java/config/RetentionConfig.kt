package config

/**
 * How long stored records are kept: the retention of synced crashes in milliseconds.
 */
class RetentionConfig(val syncedCrashRetention: Long = 7 * 24 * 60 * 60 * 1000L)
