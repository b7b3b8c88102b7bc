/*
 * Converts each raw agent document map into a User, or into null when the document is missing or
 * empty, and forwards the result downstream.
 */
package com.pelritec.rensavik.data.repository

import android.util.Log
import com.pelritec.rensavik.data.model.User
import com.google.firebase.Timestamp
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wrapper collector for observing agent status.
 */
internal class ObserveAgentCollector(
    private val downstream: FlowCollector<User?>,
    private val agentId: String
) : FlowCollector<Map<String, Any?>?> {
    override suspend fun emit(snapshot: Map<String, Any?>?) {
        // An empty map counts as absent, so downstream gets null rather than a placeholder agent.
        val user = if (snapshot != null && snapshot.isNotEmpty()) {
            // If status is missing or not a map, it falls back to empty, which leaves the agent
            // offline with no heartbeat.
            val statusMap = snapshot["status"] as? Map<String, Any> ?: emptyMap()
            val isOnline = statusMap["online"] as? Boolean ?: false
            // The heartbeat becomes epoch milliseconds, and any value that is not a Timestamp
            // becomes null.
            val lastHeartbeat = (statusMap["lastHeartbeat"] as? Timestamp)?.toDate()?.time
            
            Log.d("ChatRepository", "observeAgent: found agent ${snapshot["name"]}, online=$isOnline")
            
            // Fields of the wrong type fall back: id to the requested agentId, and name to a fixed
            // label.
            User(
                id = snapshot["id"] as? String ?: agentId,
                name = snapshot["name"] as? String ?: "Support Agent",
                avatarUrl = snapshot["avatarUrl"] as? String,
                isOnline = isOnline,
                lastSeen = lastHeartbeat
            )
        } else {
            Log.d("ChatRepository", "observeAgent: document is null or empty for $agentId")
            null
        }
        downstream.emit(user)
    }
}
