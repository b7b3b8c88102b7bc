/*
 * Sets a ticket's status to closed through the repository, passing the ticket ID through
 * unchanged.
 */
package com.pelritec.rensavik.ui.chat

import com.pelritec.rensavik.data.model.TicketStatus
import com.pelritec.rensavik.data.repository.TicketRepository

/**
 * Helper – marks a ticket as closed.
 */
internal suspend fun closeTicket(
    ticketRepository: TicketRepository,
    tId: String
) {
    ticketRepository.updateTicketStatus(tId, TicketStatus.CLOSED)
}
