/*
 * Stamps one message as read by the agent or the customer in a single Firestore update, and
 * reports the outcome as a Result instead of throwing.
 */
package com.pelritec.rensavik.data.repository

import com.google.firebase.Timestamp

/**
 * Marks a message as read and updates Firestore.
 */
internal suspend fun ChatRepositoryAndroid.markAsReadResult(
    isAgent: Boolean,
    conversationId: String,
    messageId: String
): Result<Unit> {
    return try {
        val now = Timestamp.now()
        // Only the reader's own readBy field is set, while readAt is overwritten by either side.
        val path = if (isAgent) "status.readBy.agent" else "status.readBy.customer"
        firestore.update(
            "conversations/$conversationId/messages/$messageId",
            mapOf(
                path to now,
                "status.readAt" to now,
                "updatedAt" to Timestamp.now()
            )
        )
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
