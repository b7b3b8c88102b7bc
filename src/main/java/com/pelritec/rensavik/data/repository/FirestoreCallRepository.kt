/*
 * Streams the agent-initiated call session for one customer from the Firestore "callSessions"
 * collection, and lets the customer accept or reject a session by id. Every snapshot of that
 * customer's sessions is parsed into CallSession values, ranked, and reduced to a single best
 * session or null, which is what the Flow emits. The accept and reject methods write the new
 * status plus a server timestamp to the same document, and a later snapshot carries the change
 * back to the Flow. All calls resolve the database through getDb, so they all use the same named
 * database.
 */
package com.pelritec.rensavik.data.repository

import android.util.Log
import com.pelritec.rensavik.data.model.CallSession
import com.pelritec.rensavik.data.model.CallStatus
import com.pelritec.rensavik.data.model.CallType
import com.pelritec.rensavik.data.model.InitiatorType
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class FirestoreCallRepository(
    private val firestoreDatabase: String = "support-db"
) : CallRepository {

    /**
     * A blank name or "(default)" selects the default database; any other name selects that named
     * database on the default FirebaseApp.
     */
    private fun getDb(): FirebaseFirestore {
        return try {
            if (firestoreDatabase != "(default)" && firestoreDatabase.isNotEmpty()) {
                FirebaseFirestore.getInstance(FirebaseApp.getInstance(), firestoreDatabase)
            } else {
                FirebaseFirestore.getInstance()
            }
        } catch (e: Exception) {
            FirebaseFirestore.getInstance()
        }
    }

    /**
     * Each listener callback sends exactly one value, either the best session or null, so
     * collectors see null whenever no agent call qualifies.
     */
    override fun observeIncomingCalls(userId: String): Flow<CallSession?> = callbackFlow {
        val db = getDb()
        val collection = db.collection("callSessions")

        Log.d("FirestoreCallRepo", "Observing incoming calls for userId: $userId")

        // Filter by customerId only; the initiator is checked per document.
        val query = collection.whereEqualTo("customerId", userId)

        // On a listener error nothing is sent and the flow stays open, so collectors keep the last
        // value they received.
        val registration = query.addSnapshotListener { snapshot, e ->
            if (e != null) {
                Log.e("FirestoreCallRepo", "Listen failed.", e)
                // Don't close the flow on error, just log it.
                return@addSnapshotListener
            }

            if (snapshot != null && !snapshot.isEmpty) {
                Log.d("FirestoreCallRepo", "Found ${snapshot.size()} documents. Iterating for matches...")

                // Collect all agent-initiated sessions that parse
                val candidates = snapshot.documents.mapNotNull { doc ->
                    try {
                        // Verify initiatorType is "agent"
                        val initiatorStr = doc.getString("initiatorType")?.lowercase()
                        // Case-insensitive, so "Agent" also matches; a missing initiatorType or
                        // any other value drops the document.
                        if (initiatorStr != "agent") return@mapNotNull null

                        val statusStr = doc.getString("status")?.lowercase()
                        // A missing or unknown status becomes INITIATED, which gives that document
                        // top priority below. Both "accepted", as written by acceptCall, and
                        // "active" read back as ACTIVE.
                        val status = when(statusStr) {
                            "initiated" -> CallStatus.INITIATED
                            "ringing" -> CallStatus.RINGING
                            "accepted", "active" -> CallStatus.ACTIVE
                            "rejected" -> CallStatus.REJECTED
                            "missed" -> CallStatus.MISSED
                            "ended" -> CallStatus.ENDED
                            else -> CallStatus.INITIATED
                        }

                        // Missing fields fall back to "" or 0L, and any callType other than
                        // "video" becomes VOICE. A document with null data throws here and is
                        // dropped by the catch.
                        CallSession(
                            id = doc.id,
                            conversationId = doc.data!!["conversationId"] as? String ?: "",
                            initiatorId = doc.data!!["initiatorId"] as? String ?: "",
                            initiatorType = InitiatorType.AGENT,
                            agentId = doc.data!!["agentId"] as? String ?: "",
                            customerId = doc.data!!["customerId"] as? String ?: "",
                            channelName = doc.data!!["channelName"] as? String ?: "",
                            agoraToken = doc.data!!["agoraToken"] as? String ?: "",
                            status = status,
                            callType = if ((doc.data!!["callType"] as? String)?.lowercase() == "video") CallType.VIDEO else CallType.VOICE,
                            initiatedAt = (doc.data!!["initiatedAt"] as? Timestamp)?.toDate()?.time ?: 0L
                        )
                    } catch (ex: Exception) {
                        Log.e("FirestoreCallRepo", "Error parsing doc ${doc.id}", ex)
                        null
                    }
                }

                // Selection order:
                // 1. INITIATED and RINGING first, then ACTIVE, then everything else
                // 2. Then prefer newest
                val bestSession = candidates.sortedWith(
                    compareByDescending<CallSession> {
                        when(it.status) {
                            CallStatus.INITIATED, CallStatus.RINGING -> 3
                            CallStatus.ACTIVE -> 2
                            else -> 1
                        }
                    }.thenByDescending { it.initiatedAt }
                ).firstOrNull()

                if (bestSession != null) {
                    Log.d("FirestoreCallRepo", "Selected Best Session: ${bestSession.id}, Status: ${bestSession.status}")
                    trySend(bestSession)
                } else {
                    trySend(null)
                }
            } else {
                Log.d("FirestoreCallRepo", "Snapshot empty or null")
                trySend(null)
            }
        }

        // Keeps the producer alive until the collector cancels, then removes the snapshot
        // listener.
        awaitClose { registration.remove() }
    }

    /**
     * Failures come back as Result.failure instead of being thrown, and the call finishes only
     * after the update task completes.
     */
    override suspend fun acceptCall(callSessionId: String): Result<Unit> {
        return try {
            getDb().collection("callSessions").document(callSessionId)
                .update(
                    "status", "accepted",
                    "acceptedAt", FieldValue.serverTimestamp()
                ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Unlike acceptCall, a rejection stamps endedAt instead of acceptedAt.
     */
    override suspend fun rejectCall(callSessionId: String): Result<Unit> {
        return try {
            getDb().collection("callSessions").document(callSessionId)
                .update(
                    "status", "rejected",
                    "endedAt", FieldValue.serverTimestamp()
                ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
