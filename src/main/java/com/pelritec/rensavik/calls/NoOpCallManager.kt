/*
 * Public CallManager that refuses all call work. Starting, joining or accepting a call, and the
 * mute, video and camera controls, each return a failure with "Call functionality is not
 * available". Only endCall and rejectCall succeed. No session or listener is ever stored.
 */
package com.pelritec.rensavik.calls

import com.pelritec.rensavik.data.model.CallSession
import com.pelritec.rensavik.data.model.CallType

class NoOpCallManager : CallManager {
    override fun initialize(appId: String) {
        // No-op
    }

    override suspend fun initiateCall(conversationId: String, customerId: String, callType: CallType): Result<CallSession> {
        return Result.failure(Exception("Call functionality is not available"))
    }

    override suspend fun joinCall(callSession: CallSession): Result<Unit> {
        return Result.failure(Exception("Call functionality is not available"))
    }

    override suspend fun endCall(callSessionId: String): Result<Unit> {
        return Result.success(Unit)
    }

    override suspend fun acceptCall(callSessionId: String): Result<CallSession> {
        return Result.failure(Exception("Call functionality is not available"))
    }

    override suspend fun rejectCall(callSessionId: String): Result<Unit> {
        return Result.success(Unit)
    }

    /**
     * Unlike the factory's private manager, the media controls fail here, so a caller that toggles
     * mute gets an error instead of a silent success.
     */
    override fun muteAudio(mute: Boolean): Result<Unit> {
        return Result.failure(Exception("Call functionality is not available"))
    }

    override fun enableVideo(enable: Boolean): Result<Unit> {
        return Result.failure(Exception("Call functionality is not available"))
    }

    override fun switchCamera(): Result<Unit> {
        return Result.failure(Exception("Call functionality is not available"))
    }

    /**
     * Null, because no session is ever created.
     */
    override fun getCurrentCallSession(): CallSession? {
        return null
    }

    override fun setCallEventListener(listener: CallEventListener?) {
        // No-op
    }
}
