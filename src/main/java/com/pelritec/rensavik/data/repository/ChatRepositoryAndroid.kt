/*
 * Stores and reads support-chat messages under conversations/{id}/messages. On the way in, Message
 * objects become maps of strings, lowercase enum names and Timestamps; on the way out,
 * mapToMessage turns stored maps back into Message objects. Writes run on Dispatchers.IO and wrap
 * every exception in a Result, while the observe methods map each emitted list of raw documents
 * and move upstream work onto IO with flowOn. Pinning keeps two places in step: the message's own
 * isPinned flag and the parent conversation's pinnedMessageIds list. Agent profiles are read from
 * the agents collection as a separate stream.
 */
package com.pelritec.rensavik.data.repository

import com.pelritec.rensavik.data.firebase.FirebaseAuth
import com.pelritec.rensavik.data.firebase.FirebaseFirestore
import com.pelritec.rensavik.data.model.Attachment
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.MessageContentType
import com.pelritec.rensavik.data.model.MessageStatus
import com.pelritec.rensavik.data.model.MessageType
import com.pelritec.rensavik.data.model.ReadByStatus
import com.pelritec.rensavik.data.model.User
import com.google.firebase.Timestamp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn

/**
 * Depends on a signed-in session, because sendMessage and every emission of the message streams
 * call getCurrentUserId.
 */
class ChatRepositoryAndroid(
    internal val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth
) : ChatRepository {
    
    internal fun getCurrentUserId(): String {
        // Throws instead of returning null. Callers inside a try turn a missing session into a
        // failure Result, while a throw inside a flow map ends that flow with the exception.
        return auth.currentUserId ?: throw IllegalStateException("User not authenticated")
    }
    
    override suspend fun sendMessage(
        conversationId: String,
        message: Message
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // The message document, the conversation summary and a reopen of a closed conversation or
        // ticket are all written by sendMessageData.
        sendMessageData(conversationId, message)
    }
    
    override fun observeMessages(conversationId: String): Flow<List<Message>> {
        android.util.Log.d("ChatRepository", "Starting to observe messages for conversation: $conversationId")
        val messagePath = "conversations/$conversationId/messages"
        // Documents arrive ordered by createdAt. Each emission re-reads the current user id, so
        // isFromMe reflects whoever is signed in at that moment. Documents that mapToMessage cannot
        // parse are dropped by mapNotNull rather than failing the stream.
        return ObserveMessagesFlow(firestore.observe(
            messagePath,
            "createdAt"
        ), this).flowOn(Dispatchers.IO)
    }
    
    override fun observeMessagesPaginated(
        conversationId: String,
        limit: Int,
        lastMessageTimestamp: Long?
    ): Flow<List<Message>> {
        android.util.Log.d("ChatRepository", "Starting paginated observe for conversation: $conversationId, limit: $limit, lastTimestamp: $lastMessageTimestamp")
        val messagePath = "conversations/$conversationId/messages"
        // limit and lastMessageTimestamp are passed straight through to observePaginated; this
        // method adds no paging logic of its own and maps each page the same way observeMessages
        // does.
        return ObserveMessagesPaginatedFlow(firestore.observePaginated(
            messagePath,
            "createdAt",
            limit,
            lastMessageTimestamp
        ), this).flowOn(Dispatchers.IO)
    }
    
    override suspend fun markAsDelivered(
        conversationId: String,
        messageId: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val now = Timestamp.now()
            val messagePath = "conversations/$conversationId/messages/$messageId"
            // Only status.deliveredAt and updatedAt change, and the dotted key names a field
            // inside the status map that sendMessage writes. Calling this again overwrites
            // deliveredAt with the newer time.
            firestore.update(messagePath, mapOf(
                "status.deliveredAt" to now,
                "updatedAt" to Timestamp.now()
            ))
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    override suspend fun markAsRead(
        conversationId: String,
        messageId: String,
        isAgent: Boolean
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // The read stamp (readBy of the reader's side plus status.readAt) is written by
        // markAsReadResult.
        markAsReadResult(isAgent, conversationId, messageId)
    }
    
    override suspend fun pinMessage(
        conversationId: String,
        messageId: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val now = Timestamp.now()
            val messagePath = "conversations/$conversationId/messages/$messageId"
            // The message is flagged first. If the conversation read or write then throws, the
            // message stays pinned and the failure is returned.
            firestore.update(messagePath, mapOf(
                "isPinned" to true,
                "pinnedAt" to now,
                "updatedAt" to Timestamp.now()
            ))
            
            // Update conversation's pinnedMessageIds
            val conversationPath = "conversations/$conversationId"
            // The pinned list is rebuilt from a fresh read: a missing document or field gives an
            // empty list, and non-String entries are discarded.
            val conversation = firestore.get(conversationPath)
            val currentPinned = (conversation?.get("pinnedMessageIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
            // distinct makes repeated pinning harmless: with ["a","b"], pinning "b" gives
            // ["a","b"] and pinning "c" gives ["a","b","c"].
            val updatedPinned = (currentPinned + messageId).distinct()
            
            firestore.update(conversationPath, mapOf(
                "pinnedMessageIds" to updatedPinned,
                "updatedAt" to Timestamp.now()
            ))
            
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    override suspend fun unpinMessage(
        conversationId: String,
        messageId: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val messagePath = "conversations/$conversationId/messages/$messageId"
            // pinnedAt is written as an explicit null here, whereas sendMessage drops null
            // top-level fields before writing.
            firestore.update(messagePath, mapOf(
                "isPinned" to false,
                "pinnedAt" to null,
                "updatedAt" to Timestamp.now()
            ))
            
            // Update conversation's pinnedMessageIds
            val conversationPath = "conversations/$conversationId"
            val conversation = firestore.get(conversationPath)
            val currentPinned = (conversation?.get("pinnedMessageIds") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
            // filter removes every copy of the id. An id that was never pinned leaves the list
            // unchanged, though the list is still written back with a new updatedAt.
            val updatedPinned = currentPinned.filter { it != messageId }
            
            firestore.update(conversationPath, mapOf(
                "pinnedMessageIds" to updatedPinned,
                "updatedAt" to Timestamp.now()
            ))
            
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    override fun observeAgent(agentId: String): Flow<User?> {
        android.util.Log.d("ChatRepository", "observeAgent: requested for $agentId")
        val agentPath = "agents/$agentId"
        // A null document maps to a null User, so the stream emits null for that update instead of
        // ending; ObserveAgentCollector also reads the agent's online status and heartbeat.
        return ObserveAgentFlow(firestore.observeDocument(agentPath), agentId)
            .flowOn(Dispatchers.IO)
    }
    
    /**
     * Falls back to the current time for missing or unrecognized values, so createdAt, updatedAt
     * and sentAt are never null. A Timestamp of 1 second and 500,000,000 nanoseconds yields 1500
     * milliseconds, and a fractional Number is truncated by toLong.
     */
    private fun parseTimestamp(value: Any?): Long {
        return when (value) {
            is Number -> value.toLong()
            is Timestamp -> value.toDate().time
            else -> System.currentTimeMillis()
        }
    }
    
    /**
     * Same conversion as parseTimestamp, but yields null for absent or unknown values, which keeps
     * optional times such as deliveredAt or pinnedAt unset.
     */
    private fun parseNullableTimestamp(value: Any?): Long? {
        return when (value) {
            is Number -> value.toLong()
            is Timestamp -> value.toDate().time
            else -> null
        }
    }
    
    /**
     * Returns null when id, conversationId, ticketId or senderId is missing or not a String. The
     * outer catch also turns any thrown exception into null, so callers skip the document instead
     * of failing.
     */
    internal fun mapToMessage(doc: Map<String, Any?>, currentUserId: String): Message? {
        return try {
            val id = doc["id"] as? String ?: return null
            val conversationId = doc["conversationId"] as? String ?: return null
            val ticketId = doc["ticketId"] as? String ?: return null
            val senderId = doc["senderId"] as? String ?: return null
            val senderType = doc["senderType"] as? String ?: "customer"
            val senderName = doc["senderName"] as? String ?: ""
            val typeStr = doc["type"] as? String ?: "customer"
            val messageText = doc["message"] as? String ?: ""
            val messageTypeStr = doc["messageType"] as? String ?: "text"
            val createdAt = parseTimestamp(doc["createdAt"])
            val updatedAt = parseTimestamp(doc["updatedAt"])
            
            // Missing status or readBy maps become empty, so their times fall back to now for
            // sentAt and to null for the rest.
            val statusMap = doc["status"] as? Map<String, Any?> ?: emptyMap()
            val sentAt = parseTimestamp(statusMap["sentAt"])
            val deliveredAt = parseNullableTimestamp(statusMap["deliveredAt"])
            val readAt = parseNullableTimestamp(statusMap["readAt"])
            val readByMap = statusMap["readBy"] as? Map<String, Any?> ?: emptyMap()
            val readByAgent = parseNullableTimestamp(readByMap["agent"])
            val readByCustomer = parseNullableTimestamp(readByMap["customer"])
            
            val attachmentsList = doc["attachments"] as? List<*> ?: emptyList<Any>()
            val attachments = attachmentsList.mapNotNull { att ->
                val attMap = att as? Map<String, Any?> ?: return@mapNotNull null
                // An attachment type with no matching enum constant makes valueOf throw. Only the
                // outer catch handles that, so the whole message is dropped, not just the
                // attachment.
                Attachment(
                    id = attMap["id"] as? String ?: "",
                    type = MessageContentType.valueOf((attMap["type"] as? String ?: "text").uppercase()),
                    url = attMap["url"] as? String ?: "",
                    fileName = attMap["fileName"] as? String,
                    fileSize = (attMap["fileSize"] as? Number)?.toLong(),
                    mimeType = attMap["mimeType"] as? String,
                    thumbnailUrl = attMap["thumbnailUrl"] as? String
                )
            }
            
            // valueOf on the uppercased type and messageType strings throws for unknown values,
            // and the outer catch turns that into a null result. isFromMe is true only when senderId
            // equals the currentUserId passed in, so the same document reads as sent for its
            // author and as received for everyone else.
            Message(
                id = id,
                conversationId = conversationId,
                ticketId = ticketId,
                senderId = senderId,
                senderType = senderType,
                senderName = senderName,
                type = MessageType.valueOf(typeStr.uppercase()),
                message = messageText,
                messageType = MessageContentType.valueOf(messageTypeStr.uppercase()),
                attachments = attachments,
                status = MessageStatus(
                    sentAt = sentAt,
                    deliveredAt = deliveredAt,
                    readAt = readAt,
                    readBy = ReadByStatus(agent = readByAgent, customer = readByCustomer)
                ),
                replyToMessageId = (doc["replyToMessageId"] as? String)?.takeIf { it.isNotEmpty() },
                replyToContent = (doc["replyToContent"] as? String)?.takeIf { it.isNotEmpty() },
                replyToSenderName = (doc["replyToSenderName"] as? String)?.takeIf { it.isNotEmpty() },
                replyToSenderId = (doc["replyToSenderId"] as? String)?.takeIf { it.isNotEmpty() },
                replyToMessageType = (doc["replyToMessageType"] as? String)?.takeIf { it.isNotEmpty() }?.let {
                    // Unlike the other enum fields, an unknown reply type is caught here and
                    // becomes null, keeping the rest of the message. Empty reply strings become
                    // null through takeIf, the same as absent ones.
                    try { MessageContentType.valueOf(it.uppercase()) } catch (e: Exception) { null }
                },
                isPinned = doc["isPinned"] as? Boolean ?: false,
                pinnedAt = parseNullableTimestamp(doc["pinnedAt"]),
                solvedAt = parseNullableTimestamp(doc["solvedAt"]),
                createdAt = createdAt,
                updatedAt = updatedAt,
                isFromMe = (senderId == currentUserId)
            )
        } catch (e: Exception) {
            null
        }
    }
}
