package projection

/**
 * CRASH_DATA's columns in the order DbEntityMapper reads them.
 */
object CrashDataProjection {
    fun projection(): Array<String> = arrayOf("_id", "trace", "crash_time", "crash_id")
}
