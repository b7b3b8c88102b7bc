/*
 * Lists the lifecycle states a Ticket's required status field can hold.
 */
package com.pelritec.rensavik.data.model

/**
 * Ticket status enum
 */
enum class TicketStatus {
    OPEN,
    IN_PROGRESS,
    RESOLVED,
    CLOSED,
    REOPENED,
    ON_HOLD,
    ESCALATED
}
