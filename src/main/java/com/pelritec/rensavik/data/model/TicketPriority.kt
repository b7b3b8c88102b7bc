/*
 * Ranks a ticket's urgency; the Ticket model defaults to NORMAL.
 */
package com.pelritec.rensavik.data.model

/**
 * Ticket priority levels
 */
enum class TicketPriority {
    LOW,
    NORMAL,  // default
    HIGH,
    URGENT
}
