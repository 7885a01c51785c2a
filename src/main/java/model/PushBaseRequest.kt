package model

/**
 * How a push is shown: whether it stays in the tray (sticky), the tag it is posted with, and
 * whether it stays out of the inbox.
 */
class PushBaseRequest(val isSticky: Boolean, val notificationTag: String?, val skipInsertToInbox: Boolean)
