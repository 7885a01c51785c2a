package utils

/**
 * The clock the SDK reads.
 */
object CampaignPriorityHelper {
    fun currentTime(): Long = System.currentTimeMillis()
}
