/*
 * Maps each page of raw message documents to Message objects, using the same repository helpers
 * and the same per-document error skipping as ObserveMessagesCollector.
 */
package com.pelritec.rensavik.data.repository

import android.util.Log
import com.pelritec.rensavik.data.model.Message
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wrapper collector for observing paginated messages.
 */
internal class ObserveMessagesPaginatedCollector(
    private val downstream: FlowCollector<List<Message>>,
    private val repository: ChatRepositoryAndroid
) : FlowCollector<List<Map<String, Any?>>> {
    override suspend fun emit(snapshot: List<Map<String, Any?>>) {
        Log.d("ChatRepository", "Received ${snapshot.size} paginated documents from Firestore")
        // The user id is read for every document, and failed documents are omitted. An empty page
        // still emits an empty list downstream.
        val messages = snapshot.mapNotNull { data ->
            try {
                repository.mapToMessage(data, repository.getCurrentUserId())
            } catch (e: Exception) {
                Log.e("ChatRepository", "Error mapping paginated message: ${e.message}", e)
                null
            }
        }
        Log.d("ChatRepository", "Successfully mapped ${messages.size} paginated messages")
        downstream.emit(messages)
    }
}
