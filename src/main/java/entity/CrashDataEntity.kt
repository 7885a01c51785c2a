package entity

/**
 * A row of CRASH_DATA; id -1 for one not stored yet.
 */
class CrashDataEntity(val id: Int, val trace: String, val crashTime: Long, val crashId: String)
