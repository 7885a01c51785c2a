package entity

/**
 * A row of the inbox table; id -1 for one not stored yet.
 */
class InboxEntity(
    val id: Long,
    val msg: String,
    val gtime: Long,
    val msgClicked: Int,
    val msgTtl: Long,
    val msgTag: String,
    val campaignId: String
)
