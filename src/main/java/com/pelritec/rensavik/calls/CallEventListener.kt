/*
 * Callbacks a CallManager can use to report call state changes, users joining or leaving, errors
 * and network quality.
 */
package com.pelritec.rensavik.calls

import com.pelritec.rensavik.data.model.CallSession

/**
 * Listener for call events
 */
public interface CallEventListener {
    fun onCallStateChanged(session: CallSession, state: CallState)
    fun onUserJoined(userId: String)
    fun onUserLeft(userId: String)
    fun onError(error: String)
    fun onNetworkQuality(userId: String, quality: Int)
}
