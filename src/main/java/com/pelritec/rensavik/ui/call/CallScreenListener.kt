/*
 * Writes call callbacks into two Compose states owned by the caller, so a composable reading them
 * recomposes when the call state or the remote participant changes. Error and network quality
 * callbacks do nothing.
 */
package com.pelritec.rensavik.ui.call

import androidx.compose.runtime.MutableState
import com.pelritec.rensavik.calls.CallEventListener
import com.pelritec.rensavik.calls.CallState
import com.pelritec.rensavik.data.model.CallSession

internal class CallScreenListener(
    private val callState: MutableState<CallState>,
    private val remoteUserId: MutableState<String?>
) : CallEventListener {
    override fun onCallStateChanged(session: CallSession, state: CallState) {
        callState.value = state
    }

    override fun onUserJoined(userId: String) {
        remoteUserId.value = userId
    }

    /**
     * Any departure clears the slot, whichever userId left.
     */
    override fun onUserLeft(userId: String) {
        remoteUserId.value = null
    }

    override fun onError(error: String) {
    }

    override fun onNetworkQuality(userId: String, quality: Int) {
    }
}
