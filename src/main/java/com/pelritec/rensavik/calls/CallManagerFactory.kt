/*
 * Builds the CallManager the SDK receives. create always returns a new private no-op manager,
 * whatever context and scope are passed. That manager fails every attempt to start, join or accept
 * a call with a "Call feature is disabled" exception. Ending, rejecting and the media controls
 * report success and do nothing, so teardown paths still complete.
 */
package com.pelritec.rensavik.calls

import com.pelritec.rensavik.data.model.CallSession
import com.pelritec.rensavik.data.model.CallType
import kotlinx.coroutines.CoroutineScope

/**
 * Minimal factory for creating CallManager instances
 */
object CallManagerFactory {
    /**
     * Create a CallManager instance
     */
    fun create(context: Any?, scope: CoroutineScope): CallManager {
        // Return a no-op implementation
        return NoOpCallManager()
    }

    /**
     * No-op CallManager implementation.
     */
    private class NoOpCallManager : CallManager {
        override fun initialize(appId: String) {
            // No-op
        }

        /**
         * Start, join and accept all fail, so callers never get a CallSession from this manager.
         */
        override suspend fun initiateCall(conversationId: String, customerId: String, callType: CallType): Result<CallSession> {
            return Result.failure(Exception("Call feature is disabled"))
        }

        override suspend fun joinCall(callSession: CallSession): Result<Unit> {
            return Result.failure(Exception("Call feature is disabled"))
        }

        /**
         * Succeeds without checking the id, so cleanup after a failed start raises no second
         * error.
         */
        override suspend fun endCall(callSessionId: String): Result<Unit> {
            return Result.success(Unit)
        }

        override suspend fun acceptCall(callSessionId: String): Result<CallSession> {
            return Result.failure(Exception("Call feature is disabled"))
        }

        override suspend fun rejectCall(callSessionId: String): Result<Unit> {
            return Result.success(Unit)
        }

        override fun muteAudio(mute: Boolean): Result<Unit> {
            return Result.success(Unit)
        }

        override fun enableVideo(enable: Boolean): Result<Unit> {
            return Result.success(Unit)
        }

        override fun switchCamera(): Result<Unit> {
            return Result.success(Unit)
        }

        /**
         * Always null, because no session is ever created.
         */
        override fun getCurrentCallSession(): CallSession? {
            return null
        }

        override fun setCallEventListener(listener: CallEventListener?) {
            // No-op
        }
    }
}
