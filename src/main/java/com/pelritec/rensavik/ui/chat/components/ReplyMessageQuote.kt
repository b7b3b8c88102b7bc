/*
 * Renders a compact, tappable quote of the message being replied to, placed inside a chat bubble.
 * The accent bar and sender label take one of two colours depending on isFromMe. The preview shows
 * either the quoted text or a fixed label for media messages, kept to a single line.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.MessageContentType
import com.pelritec.rensavik.ui.theme.SdkColors
import com.pelritec.rensavik.ui.theme.appTypography

// Draws the quoted reply inside a message bubble: an accent bar, the sender's name
// and a preview of the quoted text.

@Composable
fun ReplyMessageQuote(replyTo: Message, isFromMe: Boolean, onClick: () -> Unit = {}) {
    // Because clickable comes before the background and the inner padding, the whole tinted area
    // is tappable, padding included. IntrinsicSize.Min makes the row as tall as its tallest child,
    // so the bar's fillMaxHeight matches the text column instead of growing without limit.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .clickable(onClick = onClick)
            .background(SdkColors.overlayBackground, RoundedCornerShape(4.dp))
            .padding(4.dp)
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Accent bar
        Box(
            modifier = Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(
                    if (isFromMe) SdkColors.secondaryAccent else SdkColors.receiverAccent,
                    RoundedCornerShape(2.dp)
                )
        )

        Spacer(Modifier.width(8.dp))

        // Content
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The order of checks matters. A customer sender always shows "You", even when a name
            // is set. A blank or whitespace-only name falls back to "Support Agent". This depends
            // only on replyTo, not on isFromMe.
            val senderLabel = when {
                replyTo.senderType == "customer" -> "You"
                replyTo.senderName.isBlank() -> "Support Agent"
                else -> replyTo.senderName
            }

            // This uses the same colour choice as the accent bar, so the name and the bar always
            // match.
            Text(
                text = senderLabel,
                color = if (isFromMe) SdkColors.secondaryAccent else SdkColors.receiverAccent,
                fontWeight = FontWeight.Bold,
                style = appTypography().bodySmall
            )

            // Image, video, voice and document messages show a fixed label instead of
            // replyTo.message. Every other type shows the raw message text.
            val displayText = when (replyTo.messageType) {
                MessageContentType.IMAGE -> "\uD83D\uDCF7 Photo"
                MessageContentType.VIDEO -> "\uD83D\uDCF9 Video"
                MessageContentType.VOICE -> "\uD83C\uDFA4 Audio"
                MessageContentType.DOCUMENT -> "\uD83D\uDCC4 Document"
                else -> replyTo.message
            }

            // The ellipsis only takes effect because weight(1f) limits the column to the width
            // left after the bar and the spacer.
            Text(
                text = displayText,
                color = SdkColors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = appTypography().bodySmall
            )
        }
    }
}
