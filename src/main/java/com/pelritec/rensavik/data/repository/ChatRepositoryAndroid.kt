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
import kotlinx.coroutines.flow.map

/**
 * Depends on a signed-in session, because sendMessage and every emission of the message streams
 * call getCurrentUserId.
 */
class ChatRepositoryAndroid(
    private val firestore: FirebaseFirestore,
    private val auth: FirebaseAuth
) : ChatRepository {
    
    private fun getCurrentUserId(): String {
        // Throws instead of returning null. Callers inside a try turn a missing session into a
        // failure Result, while a throw inside a flow map ends that flow with the exception.
        return auth.getCurrentUserId() ?: throw IllegalStateException("User not authenticated")
    }
    
    override suspend fun sendMessage(
        conversationId: String,
        message: Message
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val messagePath = "conversations/$conversationId/messages"
            // Enum fields are written as lowercase names (a constant named TEXT becomes "text"),
            // which mapToMessage uppercases back with valueOf. Status times are not copied from
            // the message: sentAt is always the current time, and deliveredAt, readAt and both
            // readBy entries become the current time when set on the message and null otherwise.
            // The outer filterValues removes only top-level nulls, so unset reply fields, pinnedAt
            // and solvedAt are left out, while nulls inside status and readBy stay in place.
            val messageData = mapOf(
                "id" to message.id,
                "conversationId" to message.conversationId,
                "ticketId" to message.ticketId,
                "senderId" to message.senderId,
                "senderType" to message.senderType,
                "senderName" to message.senderName,
                "type" to message.type.name.lowercase(),
                "message" to message.message,
                "messageType" to message.messageType.name.lowercase(),
                "attachments" to message.attachments.map { att ->
                    mapOf(
                        "id" to att.id,
                        "type" to att.type.name.lowercase(),
                        "url" to att.url,
                        "fileName" to att.fileName,
                        "fileSize" to att.fileSize,
                        "mimeType" to att.mimeType,
                        "thumbnailUrl" to att.thumbnailUrl
                    ).filterValues { it != null }
                },
                "status" to mapOf(
                    "sentAt" to Timestamp.now(),
                    "deliveredAt" to message.status.deliveredAt?.let { Timestamp.now() },
                    "readAt" to message.status.readAt?.let { Timestamp.now() },
                    "readBy" to mapOf(
                        "agent" to message.status.readBy.agent?.let { Timestamp.now() },
                        "customer" to message.status.readBy.customer?.let { Timestamp.now() }
                    )
                ),
                "replyToMessageId" to message.replyToMessageId,
                "replyToContent" to message.replyToContent,
                "replyToSenderName" to message.replyToSenderName,
                "replyToSenderId" to message.replyToSenderId,
                "replyToMessageType" to message.replyToMessageType?.name?.lowercase(),
                "isPinned" to message.isPinned,
                "pinnedAt" to null,
                "solvedAt" to null,
                "createdAt" to Timestamp.now(),
                "updatedAt" to Timestamp.now()
            ).filterValues { it != null }
            
            // The message document is written before the conversation summary, so a throw in the
            // later step still leaves the message stored while the call returns a failure.
            firestore.set(messagePath, messageData)
            
            // Only update the conversation for customer messages
            val currentUserId = getCurrentUserId()
            // The test is on the message's senderType string, not on who is signed in. The
            // currentUserId read just above throws when no user is signed in, and that happens
            // after the message write has already run.
            if (message.senderType == "customer") {
                val conversationPath = "conversations/$conversationId"
                // lastMessage repeats a subset of the message fields, with messageType stored
                // under "type". Its timestamp is the write time, not the message's createdAt.
                val updates = mapOf(
                    "lastMessage" to mapOf(
                        "id" to message.id,
                        "ticketId" to message.ticketId,
                        "type" to message.messageType.name.lowercase(),
                        "content" to message.message,
                        "senderId" to message.senderId,
                        "senderType" to message.senderType,
                        "senderName" to message.senderName,
                        "timestamp" to Timestamp.now()
                    ),
                    "updatedAt" to Timestamp.now()
                )
                firestore.update(conversationPath, updates)
            }
            
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    override fun observeMessages(conversationId: String): Flow<List<Message>> {
        android.util.Log.d("ChatRepository", "Starting to observe messages for conversation: $conversationId")
        val messagePath = "conversations/$conversationId/messages"
        // Documents arrive ordered by createdAt. Each emission re-reads the current user id, so
        // isSent reflects whoever is signed in at that moment. Documents that mapToMessage cannot
        // parse are dropped by mapNotNull rather than failing the stream.
        return firestore.observe(
            messagePath,
            "createdAt"
        ).map { messages ->
            val currentUserId = getCurrentUserId()
            messages.mapNotNull { mapToMessage(it, currentUserId) }
        }.flowOn(Dispatchers.IO)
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
        return firestore.observePaginated(
            messagePath,
            "createdAt",
            limit,
            lastMessageTimestamp
        ).map { messages ->
            val currentUserId = getCurrentUserId()
            messages.mapNotNull { mapToMessage(it, currentUserId) }
        }.flowOn(Dispatchers.IO)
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
        try {
            val messagePath = "conversations/$conversationId/messages/$messageId"
            val now = Timestamp.now()
            val updates = mutableMapOf<String, Any?>(
                "updatedAt" to Timestamp.now()
            )
            
            // An agent read stamps only readBy.agent, while a customer read also sets
            // status.readAt, so readAt follows the customer side alone.
            if (isAgent) {
                updates["status.readBy.agent"] = now
            } else {
                updates["status.readBy.customer"] = now
                updates["status.readAt"] = now
            }
            
            firestore.update(messagePath, updates)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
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
        // ending.
        return firestore.observeDocument(agentPath)
            .map { data ->
                if (data == null) {
                    android.util.Log.e("ChatRepository", "observeAgent: received null data from Firestore for $agentId")
                } else {
                    android.util.Log.d("ChatRepository", "observeAgent: received data: $data")
                }
                data?.let { 
                    // profilePicUrl wins over avatarUrl when both are strings. A missing name
                    // becomes an empty string, and the id comes from the argument rather than the
                    // document.
                    User(
                        id = agentId,
                        name = it["name"] as? String ?: "",
                        email = it["email"] as? String,
                        avatarUrl = (it["profilePicUrl"] as? String) ?: (it["avatarUrl"] as? String)
                    )
                }
            }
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
    private fun mapToMessage(doc: Map<String, Any?>, currentUserId: String): Message? {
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
            // and the outer catch turns that into a null result. isSent is true only when senderId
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
                isSent = (senderId == currentUserId)
            )
        } catch (e: Exception) {
            null
        }
    }
}
