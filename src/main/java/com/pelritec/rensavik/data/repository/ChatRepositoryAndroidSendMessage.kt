/*
 * Stores a customer message and then updates its conversation and ticket, in a fixed order. First
 * the message document is written under its conversation. Next the conversation's current status
 * is read, and one update sets the last-message fields and reopens a closed conversation. Last, a
 * linked ticket that is closed or resolved is reopened. Any exception is logged and returned as a
 * failure, but writes that already finished stay in place.
 */
package com.pelritec.rensavik.data.repository

import android.util.Log
import com.pelritec.rensavik.data.model.Message
import com.google.firebase.Timestamp
import java.util.Date

internal suspend fun ChatRepositoryAndroid.sendMessageData(
  conversationId: String,
  message: Message,
): Result<Unit> = try {
  val now = System.currentTimeMillis()

  // Each attachment becomes a plain map with its type enum name in lowercase. A missing file name,
  // MIME type or thumbnail becomes "", and a missing file size becomes 0L.
  val attachmentMaps = message.attachments.map { attachment ->
    mapOf(
      "id" to attachment.id,
      "type" to attachment.type.name.lowercase(),
      "url" to attachment.url,
      "fileName" to (attachment.fileName ?: ""),
      "fileSize" to (attachment.fileSize ?: 0L),
      "mimeType" to (attachment.mimeType ?: ""),
      "thumbnailUrl" to (attachment.thumbnailUrl ?: ""),
    )
  }

  // The sender is always the current user with type "customer". createdAt comes from the message's
  // own millisecond time, while sentAt and updatedAt are taken at write time.
  val messageData = mapOf(
    "conversationId" to conversationId,
    "ticketId" to message.ticketId,
    "senderId" to getCurrentUserId(),
    "senderType" to "customer",
    "senderName" to message.senderName,
    "type" to message.type.name.lowercase(),
    "message" to message.message,
    "messageType" to message.messageType.name.lowercase(),
    "attachments" to attachmentMaps,
    "status" to mapOf(
      "sentAt" to Timestamp.now(),
      "deliveredAt" to null,
      "readAt" to null,
      "readBy" to mapOf("agent" to null, "customer" to null),
    ),
    "replyToMessageId" to (message.replyToMessageId ?: ""),
    "replyToContent" to (message.replyToContent ?: ""),
    "replyToSenderName" to (message.replyToSenderName ?: ""),
    "replyToSenderId" to (message.replyToSenderId ?: ""),
    "replyToMessageType" to (message.replyToMessageType?.name?.lowercase() ?: ""),
    "isPinned" to false,
    "pinnedAt" to null,
    "createdAt" to Timestamp(Date(message.createdAt)),
    "updatedAt" to Timestamp.now(),
  )

  firestore.set(
    "conversations/$conversationId/messages/${message.id}",
    messageData,
  )

  // Read current status from conversation doc to decide if we need to reactivate
  val convDoc = firestore.get("conversations/$conversationId")
  // A missing document, or a status that is not a string, gives null, so the conversation is not
  // reopened.
  val currentConvStatus = convDoc?.get("status") as? String

  // Persist conversation updates in one write
  val convUpdates = mutableMapOf<String, Any?>(
    "lastMessageAt" to Timestamp.now(),
    "lastMessagePreview" to (message.message.take(50) + if (message.message.length > 50) "..." else ""),
    "updatedAt" to Timestamp.now(),
  )

  // If conversation is closed, reopen it when user sends a message
  if (currentConvStatus?.equals("closed", ignoreCase = true) == true) {
    // The match ignores case, so "Closed" also reopens the conversation.
    convUpdates["status"] = "active"
    convUpdates["currentAgentId"] = null // Clear agent assignment for reopen
  }

  // The preview keeps 50 characters. A 60-character message is stored as its first 50 characters
  // plus "...", which is 53 in all.
  firestore.update("conversations/$conversationId", convUpdates)

  // Reopen ticket if it's closed or resolved
  if (message.ticketId.isNotEmpty()) {
    val ticketDoc = firestore.get("tickets/${message.ticketId}")
    val ticketStatus = ticketDoc?.get("status") as? String

    val shouldReopen = ticketStatus?.equals("closed", ignoreCase = true) == true ||
      ticketStatus?.equals("resolved", ignoreCase = true) == true

    if (shouldReopen) {
      // A missing or non-numeric count starts from 0, so the first reopen stores 1.
      val currentReopenedCount = (ticketDoc?.get("reopenedCount") as? Number)?.toLong() ?: 0L
      val ticketUpdates = mapOf(
        "status" to "open",
        "currentAgentId" to null,
        "updatedAt" to Timestamp.now(),
        "reopenedAt" to Timestamp.now(),
        "reopenedCount" to (currentReopenedCount + 1),
      )
      firestore.update("tickets/${message.ticketId}", ticketUpdates)
    }
  }

  Result.success(Unit)
} catch (e: Exception) {
  // A failure in a later step still leaves the earlier writes in place.
  Log.e("ChatRepository", "Error sending message: ${e.message}", e)
  Result.failure(e)
}
