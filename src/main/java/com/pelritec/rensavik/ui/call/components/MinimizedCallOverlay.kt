/*
 * Floating bar that stands for a minimized call: the phone icon and the ongoing call's kind, with
 * a maximize button that returns to the call screen and an end button. Each tap only calls a
 * lambda that the caller supplies; the caller places the bar through the modifier.
 */
package com.pelritec.rensavik.ui.call.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelritec.rensavik.data.model.CallSession
import com.pelritec.rensavik.ui.theme.SdkColors
import org.jetbrains.compose.resources.painterResource
import rensavik.supportsdk.generated.resources.Res
import rensavik.supportsdk.generated.resources.ic_phone

/**
 * Shows only the kind of call, with no timer or call state. callSession is read just for its
 * callType.
 */
@Composable
fun MinimizedCallOverlay(
    callSession: CallSession,
    onMaximize: () -> Unit,
    onEndCall: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first. The row is then clipped to a 32dp rounded shape
    // before the background is drawn, so the colour fills only the rounded pill. Padding comes
    // after the background, so it adds inner space inside the coloured area.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(32.dp))
            .background(SdkColors.callOverlayBackground)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon keeps its drawable colours through Color.Unspecified. It has no description
        // because the text next to it names the call.
        Icon(
            painter = painterResource(Res.drawable.ic_phone),
            contentDescription = null,
            tint = Color.Unspecified,
            modifier = Modifier.size(24.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The label uses the call type's name in lowercase, so VIDEO reads "Ongoing video call".
        Text(
            text = "Ongoing ${callSession.callType.name.lowercase()} call",
            style = MaterialTheme.typography.bodyMedium,
            color = SdkColors.callTimerColor
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The maximize button has no background of its own and sits on the bar's colour.
        IconButton(onClick = onMaximize) {
            Icon(Icons.Default.OpenInFull, contentDescription = "Maximize", tint = SdkColors.textOnColor)
        }
        // Clipping before background makes the end button a filled circle in the end-call colour.
        IconButton(
            onClick = onEndCall,
            modifier = Modifier
                .clip(CircleShape)
                .background(SdkColors.endCallButton)
        ) {
            Icon(Icons.Default.CallEnd, contentDescription = "End call", tint = SdkColors.textOnColor)
        }
    }
}
