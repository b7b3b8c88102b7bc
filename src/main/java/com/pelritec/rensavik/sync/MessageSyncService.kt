/*
 * Sends the customer's read receipts in the background. markMessageAsRead stamps
 * status.readBy.customer through the chat repository, once per message, in this service's own
 * scope; stopAllSync cancels the receipts still under way and forgets the marked ids.
 */
package com.pelritec.rensavik.sync

import com.pelritec.rensavik.data.repository.RepositoryFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class MessageSyncService {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val markedMessageIds = mutableSetOf<String>()

    fun markMessageAsRead(conversationId: String, messageId: String) {
        if (!markedMessageIds.add(messageId)) return
        scope.launch {
            RepositoryFactory.createChatRepository().markAsRead(conversationId, messageId, isAgent = false)
        }
    }

    fun stopAllSync() {
        scope.coroutineContext.cancelChildren()
        markedMessageIds.clear()
    }
}
