package app.inapp.evaluator

/**
 * A campaign waiting out its display delay on a screen; (null, -1) is an unset record.
 */
class DelayRecord(private val activityName: String?, private val campaignId: Int) {
    fun activityName(): String? = activityName

    fun campaignId(): Int = campaignId
}
