package inbox.core.repository

import inbox.core.model.InboxMessage
import inbox.core.storage.InboxLocalRepository

/**
 * The inbox of one instance, as the inbox code reads and changes it.
 */
internal class InboxRepository(private val localRepository: InboxLocalRepository) {

    fun fetchAllMessages(): List<InboxMessage> = localRepository.fetchMessages(null)

    fun fetchMessagesByTag(tag: String): List<InboxMessage> = localRepository.fetchMessages(tag)

    fun getUnClickedMessageCount(): Long = localRepository.getUnClickedMessageCount()

    fun markMessageClicked(inboxMessage: InboxMessage) = localRepository.markMessageClicked(inboxMessage.id)

    fun clearData() = localRepository.clearData()
}
