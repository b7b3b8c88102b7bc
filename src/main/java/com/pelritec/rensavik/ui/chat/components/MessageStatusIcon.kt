/*
 * Draws a 14 dp receipt icon for a chat message, choosing glyph, tint and label from its read and
 * delivered timestamps.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelritec.rensavik.data.model.MessageStatus
import com.pelritec.rensavik.ui.theme.SdkColors

// ─── Status Icon ──────────────────────────────────────────────────────────────

@Composable
fun MessageStatusIcon(status: MessageStatus, modifier: Modifier = Modifier) {
    // Either timestamp yields the double tick, even a read status whose deliveredAt is null; only
    // both null yields the single check.
    val icon = if (status.readAt != null || status.deliveredAt != null) Icons.Filled.DoneAll else Icons.Filled.Check
    // Only readAt sets the read colour, so a delivered but unread message shows a double tick in
    // the unread colour.
    val tint = if (status.readAt != null) SdkColors.readReceiptColor
               else SdkColors.unreadReceiptColor
    // Read is checked first, so a status with both timestamps set is labelled Read.
    Icon(icon, contentDescription = when {
        status.readAt != null     -> "Read"
        status.deliveredAt != null -> "Delivered"
        else                       -> "Sent"
    }, modifier = modifier.size(14.dp), tint = tint)
}
