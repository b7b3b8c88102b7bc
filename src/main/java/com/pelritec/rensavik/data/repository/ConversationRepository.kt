package com.pelritec.rensavik.data.repository

import com.pelritec.rensavik.data.model.Conversation
import com.pelritec.rensavik.data.model.ConversationStatus
import kotlinx.coroutines.flow.Flow

/**
 * Repository for conversation operations.
 */
interface ConversationRepository {
  /**
   * Gets a conversation by ID.
   */
  suspend fun getConversation(conversationId: String): Result<Conversation>

  /**
   * Observes a conversation.
   */
  fun observeConversation(conversationId: String): Flow<Conversation?>

  /**
   * Updates conversation status.
   */
  suspend fun updateConversationStatus(
    conversationId: String,
    status: ConversationStatus,
  ): Result<Unit>

  /**
   * Updates conversation last message.
   */
  suspend fun updateLastMessage(
    conversationId: String,
    messagePreview: String,
  ): Result<Unit>

  /**
   * Pins a message in the conversation.
   */
  suspend fun pinMessage(
    conversationId: String,
    messageId: String,
  ): Result<Unit>

  /**
   * Unpins a message in the conversation.
   */
  suspend fun unpinMessage(
    conversationId: String,
    messageId: String,
  ): Result<Unit>
}
