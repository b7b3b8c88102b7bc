/*
 * Sorts a message by its origin: customer, agent, internal note or system.
 */
package com.pelritec.rensavik.data.model

enum class MessageType {
    CUSTOMER, AGENT, INTERNAL_NOTE, SYSTEM
}
