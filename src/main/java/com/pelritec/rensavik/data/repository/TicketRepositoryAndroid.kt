/*
 * Implements the ticket repository on top of Firestore documents, a callable cloud function and
 * the auth wrapper. Creating a ticket is the only write that goes through the function
 * `createSdkSupportTicket`. Reads and live observation go straight to documents under `tickets/`
 * and `conversations/`, and the two private mappers turn their raw maps into `Ticket` and
 * `Conversation`. Every suspend method catches exceptions and returns them as `Result.failure`.
 * The `Flow` methods have no such guard, so a mapping error reaches the collector. The mappers
 * fill absent fields with defaults and need a signed-in user only when a document lacks
 * `customerId`.
 */
package com.pelritec.rensavik.data.repository

import com.pelritec.rensavik.SdkInitializer
import com.pelritec.rensavik.data.firebase.FirebaseAuth
import com.pelritec.rensavik.data.firebase.FirebaseFirestore
import com.pelritec.rensavik.data.firebase.FirebaseFunctions
import com.pelritec.rensavik.data.model.Conversation
import com.pelritec.rensavik.data.model.ConversationStatus
import com.pelritec.rensavik.data.model.Ticket
import com.pelritec.rensavik.data.model.TicketPriority
import com.pelritec.rensavik.data.model.TicketStatus
import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Holds no state of its own; every call goes to one of the three injected wrappers.
 */
internal class TicketRepositoryAndroid(
    private val firestore: FirebaseFirestore,
    private val functions: FirebaseFunctions,
    private val auth: FirebaseAuth
) : TicketRepository {

    /**
     * Used only as the fallback for a missing `customerId` in both mappers. Throws when auth
     * reports no user, so reading a document that does carry `customerId` never needs a signed-in
     * user.
     */
    private fun getCurrentUserId(): String {
        return auth.currentUserId ?: throw IllegalStateException("User not authenticated")
    }

    override suspend fun createTicket(
        category: String,
        subCategory: String?,
        description: String,
        priority: TicketPriority,
        attachments: List<String>,
        preferredLanguage: String
    ): Result<String> {
        return try {
            // Get SDK configuration
            val apiKey = "YOUR_API_KEY"
            // The sender's identity comes from `SdkInitializer` rather than from `auth`, and this
            // method never calls `getCurrentUserId`.
            val userId = SdkInitializer.userId
            val userName = SdkInitializer.userName
            val userEmail = SdkInitializer.userEmail
            val userPhone = SdkInitializer.userPhone

            // Prepare request data
            val requestData = mapOf(
                "apiKey" to apiKey,
                "userId" to userId,
                "category" to category,
                "subCategory" to (subCategory ?: ""),
                "description" to description,
                "priority" to priority.name.lowercase(),
                "userName" to userName,
                "preferredLanguage" to preferredLanguage,
                "userEmail" to userEmail,
                "userPhone" to userPhone,
                "attachments" to attachments
            )

            // Priority was sent lowercased (`NORMAL` becomes "normal"), which `mapToTicket`
            // reverses with `uppercase()`. A null `subCategory` is sent as an empty string. A
            // reply that is not a map comes back wrapped under "result" and has no `ticketId`.
            val result = functions.callFunction("createSdkSupportTicket", requestData)
            
            // Safely extract ticketId from result
            // A missing or non-string `ticketId` throws inside the `try`, so the caller gets a
            // failure rather than an empty id.
            val ticketId = result["ticketId"] as? String 
                ?: throw IllegalStateException("No ticketId returned from function")
            
            Result.success(ticketId)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun getTicket(ticketId: String): Result<Ticket> {
        return try {
            // The early `return` inside the `try` yields a "Ticket not found" failure when the
            // document is absent. Errors raised by the mapper, such as an unknown status or a
            // missing user, are caught below.
            val data = firestore.get("tickets/$ticketId")
                ?: return Result.failure(IllegalStateException("Ticket not found"))
            
            Result.success(mapToTicket(ticketId, data))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * An absent or deleted document emits null instead of ending the flow. Mapper exceptions are
     * not caught here and terminate collection.
     */
    override fun observeTicket(ticketId: String): Flow<Ticket?> {
        return firestore.observeDocument("tickets/$ticketId")
            .map { data ->
                data?.let { mapToTicket(ticketId, it) }
            }
    }

    override suspend fun updateTicketStatus(ticketId: String, status: TicketStatus): Result<Unit> {
        return try {
            // Only `status` and `updatedAt` are written. The status is stored lowercased so that
            // `mapToTicket` can parse it back. `updatedAt` uses the device clock through
            // `Timestamp.now()`.
            firestore.update("tickets/$ticketId", mapOf(
                "status" to status.name.lowercase(),
                "updatedAt" to Timestamp.now()
            ))
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Mirrors `getTicket` for the `conversations/` collection, with the same not-found early
     * return.
     */
    override suspend fun getConversation(conversationId: String): Result<Conversation> {
        return try {
            val data = firestore.get("conversations/$conversationId")
                ?: return Result.failure(IllegalStateException("Conversation not found"))
            
            Result.success(mapToConversation(conversationId, data))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Same null-on-missing and uncaught-mapper-error behaviour as `observeTicket`.
     */
    override fun observeConversation(conversationId: String): Flow<Conversation?> {
        return firestore.observeDocument("conversations/$conversationId")
            .map { data ->
                data?.let { mapToConversation(conversationId, it) }
            }
    }

    /**
     * Two sequential reads. `getOrThrow` rethrows the ticket failure, and the `catch` returns it
     * unchanged, so the caller sees the original exception.
     */
    override suspend fun getPrimaryConversation(ticketId: String): Result<Conversation> {
        return try {
            // `primaryConversationId` defaults to an empty string in `mapToTicket` when the ticket
            // document lacks it.
            val ticket = getTicket(ticketId).getOrThrow()
            getConversation(ticket.primaryConversationId)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Mapping functions
    private fun mapToTicket(id: String, data: Map<String, Any?>): Ticket {
        // Firestore Timestamps are converted to Long (milliseconds) here
        val createdAt = (data["createdAt"] as? Timestamp)?.toDate()?.time ?: System.currentTimeMillis()
        // Timestamps become epoch milliseconds. If a document has neither field, `createdAt` falls
        // back to the current time and `updatedAt` copies it, so both hold the same value.
        val updatedAt = (data["updatedAt"] as? Timestamp)?.toDate()?.time ?: createdAt
        val ticketNumber = data["ticketNumber"] as? String ?: id
        val merchantId = data["merchantId"] as? String
        // Falls back to the signed-in user, so an unauthenticated read of a ticket without
        // `customerId` throws `IllegalStateException`.
        val customerId = data["customerId"] as? String ?: getCurrentUserId()
        val customerName = data["customerName"] as? String ?: ""
        // A missing status defaults to "open", which becomes `TicketStatus.OPEN`. A stored value
        // whose uppercase form names no constant makes `valueOf` throw `IllegalArgumentException`.
        val status = data["status"] as? String ?: "open"
        val priority = data["priority"] as? String ?: "normal"
        val currentAgentId = data["currentAgentId"] as? String
        val assignedAt = (data["assignedAt"] as? Timestamp)?.toDate()?.time
        val resolvedAt = (data["resolvedAt"] as? Timestamp)?.toDate()?.time
        val closedAt = (data["closedAt"] as? Timestamp)?.toDate()?.time
        // Accepting any `Number` covers both Long and Double values. `toInt` truncates, so 90.7
        // becomes 90.
        val slaTargetMinutes = (data["slaTargetMinutes"] as? Number)?.toInt()
        val firstResponseAt = (data["firstResponseAt"] as? Timestamp)?.toDate()?.time
        val firstResponseSla = (data["firstResponseSla"] as? Number)?.toInt()
        val resolutionSla = (data["resolutionSla"] as? Number)?.toInt()
        val slaBreached = data["slaBreached"] as? Boolean ?: false
        // Non-string entries are dropped, so ["a", 3, null] becomes ["a"]. A missing or non-list
        // field gives an empty list.
        val conversationIds = (data["conversationIds"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        val primaryConversationId = data["primaryConversationId"] as? String ?: ""
        val escalatedAt = (data["escalatedAt"] as? Timestamp)?.toDate()?.time
        val escalatedTo = data["escalatedTo"] as? String
        val escalationReason = data["escalationReason"] as? String
        val category = data["category"] as? String ?: ""
        val subCategory = data["subCategory"] as? String
        val tags = (data["tags"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        val internalNotes = data["internalNotes"] as? String
        // A missing or non-numeric count reads as 0 rather than null.
        val reopenedCount = (data["reopenedCount"] as? Number)?.toInt() ?: 0
        val reopenedAt = (data["reopenedAt"] as? Timestamp)?.toDate()?.time
        
        // Status and priority are parsed here, so either can throw after all the field reads have
        // succeeded.
        return Ticket(
            id = id,
            ticketNumber = ticketNumber,
            merchantId = merchantId,
            customerId = customerId,
            customerName = customerName,
            status = TicketStatus.valueOf(status.uppercase()),
            priority = TicketPriority.valueOf(priority.uppercase()),
            currentAgentId = currentAgentId,
            assignedAt = assignedAt,
            resolvedAt = resolvedAt,
            closedAt = closedAt,
            slaTargetMinutes = slaTargetMinutes,
            firstResponseAt = firstResponseAt,
            firstResponseSla = firstResponseSla,
            resolutionSla = resolutionSla,
            slaBreached = slaBreached,
            conversationIds = conversationIds,
            primaryConversationId = primaryConversationId,
            escalatedAt = escalatedAt,
            escalatedTo = escalatedTo,
            escalationReason = escalationReason,
            category = category,
            subCategory = subCategory,
            tags = tags,
            internalNotes = internalNotes,
            createdAt = createdAt,
            updatedAt = updatedAt,
            reopenedCount = reopenedCount,
            reopenedAt = reopenedAt
        )
    }

    /**
     * Same conversion rules as `mapToTicket`: timestamps become milliseconds, absent fields get
     * defaults, and enum names are parsed by uppercasing.
     */
    private fun mapToConversation(id: String, data: Map<String, Any?>): Conversation {
        // Firestore Timestamps are converted to Long (milliseconds) here
        val createdAt = (data["createdAt"] as? Timestamp)?.toDate()?.time ?: System.currentTimeMillis()
        // With no `createdAt` and no `updatedAt`, both are set to the same current time.
        val updatedAt = (data["updatedAt"] as? Timestamp)?.toDate()?.time ?: createdAt
        val ticketId = data["ticketId"] as? String ?: ""
        val merchantId = data["merchantId"] as? String
        // Throws when `customerId` is absent and no user is signed in, exactly as for tickets.
        val customerId = data["customerId"] as? String ?: getCurrentUserId()
        val customerName = data["customerName"] as? String ?: ""
        val customerEmail = data["customerEmail"] as? String
        val customerPhone = data["customerPhone"] as? String
        val currentAgentId = data["currentAgentId"] as? String
        val preferredLanguage = data["preferredLanguage"] as? String ?: ""
        // Defaults to "active", giving `ConversationStatus.ACTIVE`. Any other stored text must
        // match a constant name once uppercased, or `valueOf` throws.
        val status = data["status"] as? String ?: "active"
        val lastMessageAt = (data["lastMessageAt"] as? Timestamp)?.toDate()?.time
        val lastMessagePreview = data["lastMessagePreview"] as? String
        // Both unread counters default to 0 and are truncated to Int.
        val unreadCountAgent = (data["unreadCountAgent"] as? Number)?.toInt() ?: 0
        val unreadCountCustomer = (data["unreadCountCustomer"] as? Number)?.toInt() ?: 0
        // Keeps only string entries; anything else, including a missing field, leaves the pinned
        // list empty or shorter.
        val pinnedMessageIds = (data["pinnedMessageIds"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        
        return Conversation(
            id = id,
            ticketId = ticketId,
            merchantId = merchantId,
            customerId = customerId,
            customerName = customerName,
            customerEmail = customerEmail,
            customerPhone = customerPhone,
            currentAgentId = currentAgentId,
            preferredLanguage = preferredLanguage,
            status = ConversationStatus.valueOf(status.uppercase()),
            lastMessageAt = lastMessageAt,
            lastMessagePreview = lastMessagePreview,
            unreadCountAgent = unreadCountAgent,
            unreadCountCustomer = unreadCountCustomer,
            pinnedMessageIds = pinnedMessageIds,
            createdAt = createdAt,
            updatedAt = updatedAt
        )
    }
}
