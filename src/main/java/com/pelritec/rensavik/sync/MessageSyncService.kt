/*
 * Sends the customer's read receipts in the background. markMessageAsRead stamps
 * status.readBy.customer through the chat repository in this service's own scope; stopAllSync
 * cancels the receipts still under way.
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

    fun markMessageAsRead(conversationId: String, messageId: String) {
        scope.launch {
            RepositoryFactory.createChatRepository().markAsRead(conversationId, messageId, isAgent = false)
        }
    }

    fun stopAllSync() {
        scope.coroutineContext.cancelChildren()
    }
}
