package entity

/**
 * A row of SYNCED_CRASHES; id -1 for one not stored yet.
 */
class SyncedCrashEntity(val id: Int, val trace: String, val syncedTime: Long)
