/*
 * Creates a support ticket from the first chat message, then loads that ticket's primary
 * conversation into Compose state that the caller owns. isCreatingTicket works as a busy flag. It
 * is set before the repository call and cleared on every way out, so a call made while creation is
 * running does nothing. If either step fails, the optimistic message is removed from
 * pendingMessages and a long snackbar shows the error text.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.runtime.MutableState
import com.pelritec.rensavik.SdkInitializer
import com.pelritec.rensavik.data.ConversationState
import com.pelritec.rensavik.data.model.Conversation
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.TicketPriority

/**
 * Creates a [suspend] fun that:
 * 1. Creates a ticket via [com.pelritec.rensavik.data.repository.TicketRepository.createTicket]
 * 2. Stores the new ticket id and fetches its primary conversation, then passes the id to [ConversationState.setTicketId]
 *
 * Does nothing while a ticket is already being created.
 */
internal suspend fun createTicketAndLoadConversation(
    ticketRepository: com.pelritec.rensavik.data.repository.TicketRepository,
    firstMessageContent: String,
    isCreatingTicket: MutableState<Boolean>,
    resolvedTicketId: MutableState<String?>,
    resolvedConversation: MutableState<Conversation?>,
    pendingMessages: androidx.compose.runtime.snapshots.SnapshotStateList<Message>,
    optimisticMessage: Message,
    snackbarHostState: androidx.compose.material3.SnackbarHostState
) {
    // A call that finds the flag already true returns here, so it does not request a second
    // ticket.
    if (isCreatingTicket.value) return
    isCreatingTicket.value = true

    // Every ticket gets the same literal, a null, NORMAL priority, an empty list and the SDK's
    // preferred language; only firstMessageContent changes between calls.
    ticketRepository.createTicket(
        "General Support",
        null,
        firstMessageContent,
        TicketPriority.NORMAL,
        emptyList(),
        SdkInitializer.preferredLanguage
    ).onSuccess { ticketId ->
        resolvedTicketId.value = ticketId
        // The ticket id is stored before this lookup runs, so it stays set even if the
        // conversation cannot be fetched.
        ticketRepository.getPrimaryConversation(ticketId).onSuccess { conversation ->
            resolvedConversation.value = conversation
            ConversationState.setTicketId(ticketId)
            // The flag is cleared only after the conversation and the shared ticket id are in
            // place.
            isCreatingTicket.value = false
        }.onFailure { error ->
            isCreatingTicket.value = false
            // Remove optimistic message since we failed to create conversation
            pendingMessages.remove(optimisticMessage)
            // showSnackbar suspends until the snackbar is dismissed, so this function returns only
            // then, though the busy flag is already cleared.
            snackbarHostState.showSnackbar(
                message = "Failed to create conversation: ${error.message}",
                duration = androidx.compose.material3.SnackbarDuration.Long
            )
        }
    }.onFailure { error ->
        isCreatingTicket.value = false
        // Remove optimistic message since we failed to create ticket
        pendingMessages.remove(optimisticMessage)
        snackbarHostState.showSnackbar(
            message = "Failed to create ticket: ${error.message}",
            duration = androidx.compose.material3.SnackbarDuration.Long
        )
    }
}
