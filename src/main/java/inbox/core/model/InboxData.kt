package inbox.core.model

import model.InstanceMeta

/**
 * The inbox messages of one instance.
 */
class InboxData(instanceMeta: InstanceMeta, val inboxMessages: List<InboxMessage>)
