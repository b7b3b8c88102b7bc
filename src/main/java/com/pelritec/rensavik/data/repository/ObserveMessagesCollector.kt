/*
 * Turns each batch of raw message maps into Message objects through the repository, then emits the
 * whole mapped list downstream once per batch.
 */
package com.pelritec.rensavik.data.repository

import android.util.Log
import com.pelritec.rensavik.data.model.Message
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wrapper collector class for observing messages.
 */
internal class ObserveMessagesCollector(
    private val downstream: FlowCollector<List<Message>>,
    private val repository: ChatRepositoryAndroid
) : FlowCollector<List<Map<String, Any?>>> {
    override suspend fun emit(snapshot: List<Map<String, Any?>>) {
        Log.d("ChatRepository", "Received ${snapshot.size} documents from Firestore")
        
        // A document that throws while mapping is logged and dropped, so one bad message never
        // blocks the rest, and the emitted list can be shorter than the snapshot.
        val messages = snapshot.mapNotNull { data ->
            try {
                repository.mapToMessage(data, repository.getCurrentUserId())
            } catch (e: Exception) {
                Log.e("ChatRepository", "Error mapping message: ${e.message}", e)
                null
            }
        }
        
        Log.d("ChatRepository", "Successfully mapped ${messages.size} messages")
        downstream.emit(messages)
    }
}
