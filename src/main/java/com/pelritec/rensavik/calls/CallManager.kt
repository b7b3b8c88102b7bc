/*
 * Contract for calls used by the SDK: a session comes from initiateCall or acceptCall, is joined,
 * adjusted with the media controls, and ended or rejected by its session id. The suspending
 * methods may suspend while they wait, and every call-control method reports failure through its
 * Result instead of throwing.
 */
package com.pelritec.rensavik.calls

import com.pelritec.rensavik.data.model.CallSession
import com.pelritec.rensavik.data.model.CallType

/**
 * Call manager interface for SDK to use call functionality
 */
public interface CallManager {
    fun initialize(appId: String)
    suspend fun initiateCall(conversationId: String, customerId: String, callType: CallType): Result<CallSession>
    suspend fun joinCall(callSession: CallSession): Result<Unit>
    suspend fun endCall(callSessionId: String): Result<Unit>
    suspend fun acceptCall(callSessionId: String): Result<CallSession>
    suspend fun rejectCall(callSessionId: String): Result<Unit>
    fun muteAudio(mute: Boolean): Result<Unit>
    fun enableVideo(enable: Boolean): Result<Unit>
    fun switchCamera(): Result<Unit>
    fun getCurrentCallSession(): CallSession?
    fun setCallEventListener(listener: CallEventListener?)
}
