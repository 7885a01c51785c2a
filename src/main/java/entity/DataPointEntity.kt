package entity

/**
 * A tracked event (data point) waiting to be batched; id -1 for one not stored yet.
 */
class DataPointEntity(val id: Long, val gtime: Long, val details: String)
