package entity

/**
 * A row of the key-value table; id -1 for one not stored yet.
 */
class KeyValueEntity(val id: Long, val key: String, val value: String, val timestamp: Long)
