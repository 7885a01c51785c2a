package utils

/**
 * The clock the SDK reads.
 */
object CampaignPriorityHelper {
    fun currentTime(): Long = System.currentTimeMillis()

    /** The current time as an ISO-8601 UTC timestamp. */
    fun currentTimestamp(): String = toTimestamp(currentTime())

    /** A time (ms) as an ISO-8601 UTC timestamp. */
    fun toTimestamp(time: Long): String = java.time.Instant.ofEpochMilli(time).toString()
}
