/*
 * Draws the small triangular tail beside a chat bubble, with previews that render sample image and
 * voice bubbles.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.MessageContentType
import com.pelritec.rensavik.data.model.MessageStatus
import com.pelritec.rensavik.data.model.MessageType
import com.pelritec.rensavik.ui.theme.SdkColors
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Fills a 12 by 12 dp triangle in the given color, with its apex at the middle of one side and its
 * base along the opposite side; flipped picks which side the apex points to.
 */
@Composable
fun MessageTail(
    color: Color,
    flipped: Boolean
) {
    Canvas(
        modifier = Modifier.size(12.dp, 12.dp)
    ) {
        val path = Path().apply {
            // For flipped, the three points on the 12 dp canvas are the top-left corner, the
            // middle of the right edge and the bottom-left corner, so the base sits against the
            // bubble's right edge.
            if (flipped) {
                // Right-pointing tail (for sent messages)
                moveTo(0f, 0f)
                lineTo(size.width, size.height / 2)
                lineTo(0f, size.height)
            } else {
                // Left-pointing tail (for received messages)
                moveTo(size.width, 0f)
                lineTo(0f, size.height / 2)
                lineTo(size.width, size.height)
            }
            // Closing joins the last point back to the first so the filled triangle has its third
            // side.
            close()
        }

        drawPath(
            path = path,
            color = color
        )
    }
}

@Preview
@Composable
fun PreviewImageMessage() {
    // Renders a received image bubble with a no-op tap callback.
    ImageMessageBubble(
        message = Message(
            id = "img-123",
            conversationId = "conv-1",
            ticketId = "ticket-1",
            senderId = "operator",
            senderType = "system",
            senderName = "Support",
            type = MessageType.AGENT,
            message = "https://media.example/api/chat/v1/Media/download/139b805c-c90c-4b6a-859a-b2587e3c4afb",
            messageType = MessageContentType.IMAGE,
            status = MessageStatus(1760350200000L),
            createdAt = 1760350200000L, // 2025-10-13T10:10:00Z
            updatedAt = 1760350200000L,
        ),
        isFromMe = false,
        backgroundColor = Color(0xFFEDE9FB),
        shape = RoundedCornerShape(16.dp),
        onImageClick = { },
    )
}

@Preview
@Composable
fun PreviewVoiceMessage() {
    // Mock voice message
    val message = Message(
        id = "1",
        conversationId = "conv-1",
        ticketId = "ticket-1",
        senderId = "user-1",
        senderType = "customer",
        senderName = "User",
        type = MessageType.SYSTEM,
        message = "",
        messageType = MessageContentType.TEXT,
        status = MessageStatus(12L),
        createdAt = 12L,
        updatedAt = 12L,
    )

    // The bubble uses its own remembered player.
    VoiceMessageBubble(
        message = message,
        isFromMe = true,
        backgroundColor = SdkColors.messageBubbleSent
    )
}
