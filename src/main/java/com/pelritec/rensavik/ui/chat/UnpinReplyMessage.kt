/*
 * Unpins the replied-to message in the conversation that the given reply belongs to; only the
 * reply's conversation ID is read.
 */
package com.pelritec.rensavik.ui.chat

import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.repository.ChatRepository

/**
 * Helper – unpins the replied-to message associated with a reply.
 */
internal suspend fun unpinReplyMessage(
    chatRepository: ChatRepository,
    message: Message,
    replyToId: String
) {
    chatRepository.unpinMessage(message.conversationId, replyToId)
}
