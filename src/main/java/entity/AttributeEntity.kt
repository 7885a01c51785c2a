package entity

/**
 * A tracked user attribute with the time it was last tracked; [type] and [state] are the names
 * the session rules read for its data type and value.
 */
class AttributeEntity(val name: String, val value: String, val lastTrackedTime: Long, val dataType: String) {

    val type: String get() = dataType

    val state: String get() = value
}
