/*
 * Declares chat operations for a conversation: message streams, whole or paged, suspend calls that
 * send, mark, pin and unpin messages and return Result, and a stream of an agent's nullable user
 * record.
 */
package com.pelritec.rensavik.data.repository

import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.User
import kotlinx.coroutines.flow.Flow

/**
 * Interface for chat operations
 */
interface ChatRepository {
    fun observeMessages(conversationId: String): Flow<List<Message>>

    /**
     * Limit defaults to 20 and the timestamp to null, so callers may omit both.
     */
    fun observeMessagesPaginated(
        conversationId: String,
        limit: Int = 20,
        lastMessageTimestamp: Long? = null
    ): Flow<List<Message>>

    suspend fun sendMessage(conversationId: String, message: Message): Result<Unit>
    suspend fun markAsDelivered(conversationId: String, messageId: String): Result<Unit>
    suspend fun markAsRead(conversationId: String, messageId: String, isAgent: Boolean): Result<Unit>
    suspend fun pinMessage(conversationId: String, messageId: String): Result<Unit>
    suspend fun unpinMessage(conversationId: String, messageId: String): Result<Unit>
    fun observeAgent(agentId: String): Flow<User?>
}
