/*
 * Renders one system chat message as a small label in the secondary text colour, centred across
 * the row, using the shared SDK colours and the theme's label style.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.ui.theme.SdkColors

// Draws a centred system notice in a tinted, rounded label and skips
// the ticket-solve confirmation message.
@Composable
fun SystemMessage(message: Message) {
    // The check is an exact string match, so the marker with extra text or different casing still
    // shows; the early return emits nothing, so no padding is left behind.
    if (message.message == "[TICKET_SOLVE_CONFIRMATION]") return

    // The box fills the row width so that centre alignment places the label in the middle.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        // Background comes before padding, so the tint also covers the 8 by 4 dp space around the
        // text.
        Text(
            text = message.message,
            modifier = Modifier
                .background(SdkColors.systemMessageBackground, RoundedCornerShape(4.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = SdkColors.textSecondary,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
