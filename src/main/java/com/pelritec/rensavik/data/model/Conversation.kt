/*
 * Holds one support conversation's state: its ticket and customer links, the assigned agent,
 * status, last-message preview and separate unread counts for each side.
 */
package com.pelritec.rensavik.data.model

/**
 * Only id, ticketId, customerId, customerName, createdAt and updatedAt have no defaults and must
 * be passed; the other fields start as null, empty, zero or ACTIVE.
 */
data class Conversation(
    val id: String,
    val ticketId: String,
    val merchantId: String? = null,
    val customerId: String,
    val customerName: String,
    val customerEmail: String? = null,
    val customerPhone: String? = null,
    val currentAgentId: String? = null, // Currently assigned agent
    val status: ConversationStatus = ConversationStatus.ACTIVE,
    val preferredLanguage: String = "",
    val lastMessageAt: Long? = null,
    val lastMessagePreview: String? = null,
    val unreadCountAgent: Int = 0, // Unread messages for agent
    val unreadCountCustomer: Int = 0, // Unread messages for customer
    val pinnedMessageIds: List<String> = emptyList(), // Pinned message IDs
    val createdAt: Long,
    val updatedAt: Long
)
