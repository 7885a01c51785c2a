package crash

/**
 * A saved crash as the crash store hands it out.
 */
class CrashData(val id: Int, val trace: String, val crashTime: Long, val crashId: String) {
    override fun toString(): String = "CrashData(id=$id, crashTime=$crashTime, crashId='$crashId')"
}
