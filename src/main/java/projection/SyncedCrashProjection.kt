package projection

/**
 * SYNCED_CRASHES's columns in the order DbEntityMapper reads them.
 */
object SyncedCrashProjection {
    fun projection(): Array<String> = arrayOf("_id", "trace", "synced_time")
}
