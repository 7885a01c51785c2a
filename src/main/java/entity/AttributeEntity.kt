package entity

/**
 * A tracked user attribute with the time it was last tracked.
 */
class AttributeEntity(val name: String, val value: String, val lastTrackedTime: Long, val dataType: String)
