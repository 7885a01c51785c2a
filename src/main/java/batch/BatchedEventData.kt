package batch

/**
 * A test in-app event as stored until it is batched: its campaign, time and JSON.
 */
class BatchedEventData(val id: Long = -1, val campaignId: String, val time: String, val eventData: String)
