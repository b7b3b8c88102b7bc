/*
 * Groups a message's sent time with delivery and read times that stay null unless given.
 */
package com.pelritec.rensavik.data.model

data class MessageStatus(
    val sentAt: Long,
    val deliveredAt: Long? = null,
    val readAt: Long? = null,
    val readBy: ReadByStatus = ReadByStatus()
)
