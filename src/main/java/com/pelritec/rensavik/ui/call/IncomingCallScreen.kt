/*
 * Full-screen prompt for a ringing call: the phone icon, the caller and the kind of call, with
 * Accept and Reject buttons. Nothing is stored here: each tap only calls a lambda that the caller
 * supplies, which also owns the ringtone.
 */
package com.pelritec.rensavik.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelritec.rensavik.data.model.CallSession
import com.pelritec.rensavik.data.model.CallType
import com.pelritec.rensavik.ui.theme.SdkColors
import org.jetbrains.compose.resources.painterResource
import rensavik.supportsdk.generated.resources.Res
import rensavik.supportsdk.generated.resources.ic_phone

/**
 * The caller is the support agent who started the session; the subtitle names the call type.
 */
@Composable
fun IncomingCallScreen(
    callSession: CallSession,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first in the chain, and fillMaxSize and the overlay background
    // are added after it. The Column is centred both ways in the whole area.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(SdkColors.callOverlayBackground),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Color.Unspecified keeps the drawable's own colours instead of tinting it. The null
            // description leaves the text below to name the call.
            Icon(
                painter = painterResource(Res.drawable.ic_phone),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(96.dp)
            )
            Spacer(modifier = Modifier.height(24.dp))
            // The caller line is fixed text. callSession is read only for its call type.
            Text(
                text = "Support Agent",
                style = MaterialTheme.typography.headlineSmall,
                color = SdkColors.textOnColor
            )
            // Only CallType.VIDEO gets the video wording, so every other call type shows as a
            // voice call. The subtitle uses the same text colour at 70% alpha.
            Text(
                text = if (callSession.callType == CallType.VIDEO) "Incoming video call" else "Incoming voice call",
                style = MaterialTheme.typography.bodyMedium,
                color = SdkColors.textOnColor.copy(alpha = 0.7f)
            )
            Spacer(modifier = Modifier.height(48.dp))
            // Reject is placed first and Accept second, 32dp apart.
            Row(horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                // The button is never disabled here, so each tap calls onReject again. Stopping
                // repeats is left to the caller.
                Button(
                    onClick = onReject,
                    colors = ButtonDefaults.buttonColors(containerColor = SdkColors.endCallButton)
                ) {
                    Icon(Icons.Default.CallEnd, contentDescription = "Reject")
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Reject")
                }
                // The Accept button mirrors Reject, with the accept colour and the Call icon.
                Button(
                    onClick = onAccept,
                    colors = ButtonDefaults.buttonColors(containerColor = SdkColors.acceptCallButton)
                ) {
                    Icon(Icons.Default.Call, contentDescription = "Accept")
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Accept")
                }
            }
        }
    }
}
