package utils

/**
 * The clock the SDK reads.
 */
object CampaignPriorityHelper {
    fun currentTime(): Long = System.currentTimeMillis()

    /** The current time as an ISO-8601 UTC timestamp. */
    fun currentTimestamp(): String = java.time.Instant.ofEpochMilli(currentTime()).toString()
}
