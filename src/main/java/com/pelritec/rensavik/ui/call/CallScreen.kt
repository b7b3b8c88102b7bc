/*
 * The in-call screen: the agent's name, the call state reported by the CallManager through a
 * CallScreenListener, a timer that runs once the call is connected, and mute, minimize and end
 * controls. While the other side is ringing the ringing sound plays; CallScreenDisposable stops it
 * when the screen leaves composition. Ending and minimizing are left to the caller's lambdas.
 */
package com.pelritec.rensavik.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelritec.rensavik.calls.CallManager
import com.pelritec.rensavik.calls.CallState
import com.pelritec.rensavik.data.model.CallSession
import com.pelritec.rensavik.data.model.CallStatus
import com.pelritec.rensavik.ui.theme.SdkColors
import com.pelritec.rensavik.utils.rememberCallSoundManager
import kotlinx.coroutines.delay

/**
 * A session that is still INITIATED (the customer's own call) starts as INITIATING, any other as
 * CONNECTING; later states come only from the manager's listener.
 */
@Composable
fun CallScreen(
    callSession: CallSession,
    callManager: CallManager,
    onEndCall: () -> Unit,
    onMinimize: () -> Unit,
    agentName: String
) {
    // The state is kept as a MutableState object rather than a delegated var so that
    // CallScreenListener can write new states into it. remember has no key, so a later callSession
    // with a different status does not reset the starting state.
    val callState = remember {
        mutableStateOf(if (callSession.status == CallStatus.INITIATED) CallState.INITIATING else CallState.CONNECTING)
    }
    val remoteUserId = remember { mutableStateOf<String?>(null) }
    var isMuted by remember { mutableStateOf(false) }
    // Counts whole seconds spent in CONNECTED and is shown as mm:ss. It is remembered, so it
    // survives recomposition but not leaving composition.
    var seconds by remember { mutableStateOf(0) }
    val soundManager = rememberCallSoundManager()

    // Keyed on callManager. A different manager first disposes the old effect, which clears the
    // old manager's listener, and then registers a new listener. After the screen leaves
    // composition, the manager holds no listener from this screen.
    DisposableEffect(callManager) {
        callManager.setCallEventListener(CallScreenListener(callState, remoteUserId))
        onDispose { callManager.setCallEventListener(null) }
    }
    // Keyed on the remembered sound manager, so the cleanup that CallScreenDisposable returns is
    // registered once for that manager.
    DisposableEffect(soundManager) { CallScreenDisposable(soundManager) }

    // Keyed on the state value, so each change cancels the previous run and starts a new one. That
    // ends any timer loop and decides the sound again. Every state other than RINGING calls
    // stopRinging, including the first INITIATING or CONNECTING state.
    LaunchedEffect(callState.value) {
        if (callState.value == CallState.RINGING) soundManager.startRinging() else soundManager.stopRinging()
        // The timer counts whole seconds while connected.
        while (callState.value == CallState.CONNECTED) {
            // delay can be cancelled. A state change or leaving composition during the wait
            // cancels it, and that pending second is never added.
            delay(1000)
            seconds++
        }
    }

    // The name and status sit at the top, a weighted spacer fills the middle, and the three
    // controls sit near the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SdkColors.callOverlayBackground)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(96.dp))
        Text(
            text = agentName,
            style = MaterialTheme.typography.headlineSmall,
            color = SdkColors.textOnColor
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = when (callState.value) {
                // With no else branch, this expression must cover every CallState value. A new
                // state will not compile until it gets a label here.
                CallState.IDLE, CallState.INITIATING -> "Calling..."
                CallState.RINGING -> "Ringing..."
                CallState.CONNECTING -> "Connecting..."
                // Seconds are split into minutes and a remainder. For example, 125 gives 125 / 60
                // = 2 and 125 % 60 = 5, so "02:05" is shown. At 6000 seconds the minutes field
                // grows to "100:00".
                CallState.CONNECTED -> "%02d:%02d".format(seconds / 60, seconds % 60)
                CallState.ENDED -> "Call ended"
                CallState.FAILED -> "Call failed"
            },
            style = MaterialTheme.typography.titleMedium,
            color = SdkColors.callTimerColor
        )
        // weight(1f) takes all the height left in the Column, which pushes the control row down to
        // the 48dp bottom spacer.
        Spacer(modifier = Modifier.weight(1f))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The flag is flipped first and then the new value is sent to the manager. The icon
            // follows this local flag, not a state read back from the manager.
            IconButton(
                onClick = {
                    isMuted = !isMuted
                    callManager.muteAudio(isMuted)
                },
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(SdkColors.callControlBackground)
            ) {
                Icon(
                    imageVector = if (isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                    contentDescription = "Mute",
                    tint = SdkColors.textOnColor
                )
            }
            // Minimize and end only call the caller's lambdas. callState is changed only through
            // the listener, never by these buttons.
            IconButton(
                onClick = onMinimize,
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(SdkColors.callControlBackground)
            ) {
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Minimize", tint = SdkColors.textOnColor)
            }
            IconButton(
                onClick = onEndCall,
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(SdkColors.endCallButton)
            ) {
                Icon(Icons.Default.CallEnd, contentDescription = "End call", tint = SdkColors.textOnColor)
            }
        }
        Spacer(modifier = Modifier.height(48.dp))
    }
}
