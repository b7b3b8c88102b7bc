/*
 * Lists the four states a conversation can be in; Conversation defaults to ACTIVE.
 */
package com.pelritec.rensavik.data.model

enum class ConversationStatus {
    ACTIVE,
    WAITING,
    CLOSED,
    ON_HOLD
}
