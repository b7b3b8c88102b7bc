/*
 * Defines ticket and conversation access in two styles: suspend calls return one Result per
 * request, while the observe methods return a Flow of nullable values for callers that follow
 * changes over time.
 */
package com.pelritec.rensavik.data.repository

import com.pelritec.rensavik.data.model.Conversation
import com.pelritec.rensavik.data.model.Ticket
import com.pelritec.rensavik.data.model.TicketPriority
import com.pelritec.rensavik.data.model.TicketStatus
import kotlinx.coroutines.flow.Flow

/**
 * Ticket operations
 */
interface TicketRepository {
    /**
     * Only category, subCategory and description must be passed; priority defaults to NORMAL and
     * attachments to an empty list.
     */
    suspend fun createTicket(
        category: String,
        subCategory: String?,
        description: String,
        priority: TicketPriority = TicketPriority.NORMAL,
        attachments: List<String> = emptyList(),
        preferredLanguage: String = ""
    ): Result<String>

    suspend fun getTicket(ticketId: String): Result<Ticket>

    fun observeTicket(ticketId: String): Flow<Ticket?>

    suspend fun updateTicketStatus(ticketId: String, status: TicketStatus): Result<Unit>

    suspend fun getConversation(conversationId: String): Result<Conversation>

    fun observeConversation(conversationId: String): Flow<Conversation?>

    /**
     * The Result wraps a nullable Conversation, so success can carry null and is distinct from
     * failure.
     */
    suspend fun getPrimaryConversation(ticketId: String): Result<Conversation?>
}
