/*
 * Declares call handling: a per-user stream of incoming calls plus accept and reject operations
 * that report failure through Result.
 */
package com.pelritec.rensavik.data.repository

import com.pelritec.rensavik.data.model.CallSession
import kotlinx.coroutines.flow.Flow

/**
 * Interface for managing call sessions
 */
interface CallRepository {
    fun observeIncomingCalls(userId: String): Flow<CallSession?>
    suspend fun acceptCall(callSessionId: String): Result<Unit>
    suspend fun rejectCall(callSessionId: String): Result<Unit>
}
