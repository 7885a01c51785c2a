package payload

/**
 * The event data a triggered campaign carries.
 */
typealias CampaignPayload = trigger.TriggerEventData
