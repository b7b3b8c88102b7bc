/*
 * Holds one chat message in a ticket's conversation: who sent it, what kind of content it carries,
 * its attachments and its delivery status, plus optional details of a quoted message and its pin
 * state.
 */
package com.pelritec.rensavik.data.model

/**
 * Fields without defaults must be supplied; messageType defaults to TEXT, attachments to an empty
 * list, the reply and pin fields to null or false.
 */
data class Message(
    val id: String,
    val conversationId: String,
    val ticketId: String,
    val senderId: String,
    val senderType: String,
    val senderName: String,
    val type: MessageType,
    val message: String,
    val messageType: MessageContentType = MessageContentType.TEXT, // text, image, video, audio, document, voice
    val attachments: List<Attachment> = emptyList(),
    val status: MessageStatus,
    val replyToMessageId: String? = null,
    val replyToContent: String? = null,
    val replyToSenderName: String? = null,
    val replyToSenderId: String? = null,
    val replyToMessageType: MessageContentType? = null, // Type of the original message being replied to
    val isPinned: Boolean = false,
    val pinnedAt: Long? = null,
    val solvedAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val isFromMe: Boolean = false // Indicates if the message is from the current user
)
