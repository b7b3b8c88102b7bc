/*
 * Copies each emitted conversation into Compose state and fills in a missing ticket ID from it.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.runtime.MutableState
import com.pelritec.rensavik.data.model.Conversation
import kotlinx.coroutines.flow.FlowCollector

/**
 * A FlowCollector that stores emitted conversations and resolves the ticket ID if not already set.
 */
class ConversationCollector(
    private val conversation: MutableState<Conversation?>,
    private val resolvedTicketId: MutableState<String?>
) : FlowCollector<Conversation?> {
    override suspend fun emit(conv: Conversation?) {
        conversation.value = conv
        // Once set, the ticket ID is never overwritten; a null emission clears only the
        // conversation.
        if (conv != null && resolvedTicketId.value == null) {
            resolvedTicketId.value = conv.ticketId
        }
    }
}
