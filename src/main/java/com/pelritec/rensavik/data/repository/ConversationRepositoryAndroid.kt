/*
 * Reads conversation documents stored at "conversations/<id>" through the injected firestore
 * wrapper, turns them into Conversation objects, and writes status, last-message and pin changes
 * back. Each suspend method catches any exception and returns it as a failed Result instead of
 * throwing. Pin and unpin first read the whole document, rebuild the id list in memory, then write
 * the full list back. Every write also sets updatedAt to the current time.
 */
package com.pelritec.rensavik.data.repository

import com.pelritec.rensavik.data.firebase.FirebaseFirestore
import com.pelritec.rensavik.data.model.Conversation
import com.pelritec.rensavik.data.model.ConversationStatus
import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ConversationRepositoryAndroid(private val firestore: FirebaseFirestore) : ConversationRepository {
    override suspend fun getConversation(conversationId: String): Result<Conversation> {
        return try {
            // A null document is returned as a failure carrying IllegalStateException, never as a
            // null conversation.
            val data = firestore.get("conversations/$conversationId")
                ?: return Result.failure(IllegalStateException("Conversation not found"))
            Result.success(mapToConversation(conversationId, data))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override fun observeConversation(conversationId: String): Flow<Conversation?> {
        // A missing document is emitted as null, so collectors must handle null as well as
        // updates.
        return firestore.observeDocument("conversations/$conversationId").map {
            it?.let { mapToConversation(conversationId, it) }
        }
    }

    override suspend fun updateConversationStatus(conversationId: String, status: ConversationStatus): Result<Unit> {
        return try {
            // Stores the lowercase enum name, so CLOSED is written as "closed", and
            // mapToConversation uppercases it again when reading.
            firestore.update(
                "conversations/$conversationId",
                mapOf("status" to status.name.lowercase(), "updatedAt" to Timestamp.now())
            )
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun updateLastMessage(conversationId: String, messagePreview: String): Result<Unit> {
        return try {
            // Timestamp.now() is called twice, so lastMessageAt and updatedAt can differ slightly.
            firestore.update(
                "conversations/$conversationId",
                mapOf("lastMessageAt" to Timestamp.now(), "lastMessagePreview" to messagePreview, "updatedAt" to Timestamp.now())
            )
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun pinMessage(conversationId: String, messageId: String): Result<Unit> {
        return try {
            val conversation = firestore.get("conversations/$conversationId")
                ?: return Result.failure(IllegalStateException("Conversation not found"))
            // Non-string entries are dropped, and a missing or non-list field counts as no pins.
            val currentPinned = (conversation["pinnedMessageIds"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
            // distinct makes pinning repeatable: pinning "b" onto ["a","b"] still writes
            // ["a","b"].
            val updatedPinned = (currentPinned + messageId).distinct()
            firestore.update("conversations/$conversationId", mapOf(
                "pinnedMessageIds" to updatedPinned,
                "updatedAt" to Timestamp.now()
            ))
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun unpinMessage(conversationId: String, messageId: String): Result<Unit> {
        return try {
            val conversation = firestore.get("conversations/$conversationId")
                ?: return Result.failure(IllegalStateException("Conversation not found"))
            val currentPinned = (conversation["pinnedMessageIds"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
            // Removes every copy of the id; unpinning an id that isn't pinned still writes the
            // same list and changes updatedAt.
            val updatedPinned = currentPinned.filter { it != messageId }
            firestore.update("conversations/$conversationId", mapOf(
                "pinnedMessageIds" to updatedPinned,
                "updatedAt" to Timestamp.now()
            ))
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun mapToConversation(id: String, data: Map<String, Any?>): Conversation {
        // A document without createdAt gets the current time, and updatedAt then falls back to
        // that same value.
        val createdAt = (data["createdAt"] as? Timestamp)?.toDate()?.time ?: System.currentTimeMillis()
        val updatedAt = (data["updatedAt"] as? Timestamp)?.toDate()?.time ?: createdAt
        
        // Unread counts accept any Number and toInt truncates them, so 3L and 3.0 both give 3;
        // missing ticketId, customerId and customerName become empty strings, while other optional
        // fields stay null.
        return Conversation(
            id = id,
            ticketId = (data["ticketId"] as? String) ?: "",
            merchantId = data["merchantId"] as? String,
            customerId = (data["customerId"] as? String) ?: "",
            customerName = (data["customerName"] as? String) ?: "",
            customerEmail = data["customerEmail"] as? String,
            customerPhone = data["customerPhone"] as? String,
            currentAgentId = data["currentAgentId"] as? String,
            // "close" maps to CLOSED; unknown values fall back to ACTIVE
            status = try {
                // A missing status reads as "active"; other strings are uppercased first, so
                // "Closed" and "closed" both resolve to CLOSED.
                val statusStr = (data["status"] as? String) ?: "active"
                if (statusStr.uppercase() == "CLOSE") ConversationStatus.CLOSED
                else ConversationStatus.valueOf(statusStr.uppercase())
            } catch (e: Exception) { ConversationStatus.ACTIVE },
            lastMessageAt = (data["lastMessageAt"] as? Timestamp)?.toDate()?.time,
            lastMessagePreview = data["lastMessagePreview"] as? String,
            unreadCountAgent = (data["unreadCountAgent"] as? Number)?.toInt() ?: 0,
            unreadCountCustomer = (data["unreadCountCustomer"] as? Number)?.toInt() ?: 0,
            pinnedMessageIds = (data["pinnedMessageIds"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
            createdAt = createdAt,
            updatedAt = updatedAt
        )
    }
}
