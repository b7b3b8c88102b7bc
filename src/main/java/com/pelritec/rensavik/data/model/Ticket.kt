package com.pelritec.rensavik.data.model

/**
 * Ticket Model
 * Formal support ticket with SLA tracking and lifecycle management
 */
data class Ticket(
    val id: String,

    // Core ticketing
    val ticketNumber: String,
    val merchantId: String? = null,
    val customerId: String,
    val customerName: String,
    val status: TicketStatus,
    val priority: TicketPriority = TicketPriority.NORMAL, // LOW, NORMAL, HIGH, URGENT

    // Assignment & ownership
    val currentAgentId: String? = null,
    val assignedAt: Long? = null,

    // Timestamps
    val resolvedAt: Long? = null,
    val closedAt: Long? = null,

    // SLA tracking
    val slaTargetMinutes: Int? = null,
    val firstResponseAt: Long? = null,
    val firstResponseSla: Int? = null,
    val resolutionSla: Int? = null,
    val slaBreached: Boolean = false,

    // Conversation links
    val conversationIds: List<String> = emptyList(),
    val primaryConversationId: String,

    // Escalation
    val escalatedAt: Long? = null,
    val escalatedTo: String? = null,
    val escalationReason: String? = null,

    // Classification
    val category: String,
    val subCategory: String? = null,
    val tags: List<String> = emptyList(),

    // Metadata
    val internalNotes: String? = null,
    val createdAt: Long,
    val updatedAt: Long,

    // Reopen tracking
    val reopenedCount: Int = 0,
    val reopenedAt: Long? = null
)
