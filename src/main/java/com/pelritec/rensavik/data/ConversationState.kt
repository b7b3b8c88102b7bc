/*
 * Holds the current ticket id. conversationId is not stored; it is read from
 * SdkInitializer.userId on every access.
 */
package com.pelritec.rensavik.data

import com.pelritec.rensavik.SdkInitializer

/**
 * Simple state manager for conversation
 */
object ConversationState {
    var currentTicketId: String? = null
    
    val conversationId: String
        get() = SdkInitializer.userId

    fun setTicketId(ticketId: String?) {
        currentTicketId = ticketId
    }

    /**
     * Resets only the ticket id.
     */
    fun clear() {
        currentTicketId = null
    }
}
