/*
 * Renders a Compose card asking whether an issue is solved, with an optional quote of the message
 * it replies to above the question. The caller owns the answer: a null answeredState shows Yes and
 * No buttons that report the choice through onResolveAction, and a non-null value swaps them for a
 * coloured result line. Reply fields stored flat on the message are rebuilt into a Message so
 * ReplyMessageQuote can draw them, and tapping the quote hands the replied-to id to onReplyClick.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.MessageContentType
import com.pelritec.rensavik.data.model.MessageStatus
import com.pelritec.rensavik.data.model.MessageType
import com.pelritec.rensavik.ui.theme.SdkColors
import com.pelritec.rensavik.ui.theme.appTypography

// Asks whether an issue is solved and shows the given answer once answered.
@Composable
fun SolveConfirmationBubble(
    message: Message,
    currentUserId: String = "",
    onResolveAction: (Boolean) -> Unit,
    onReplyClick: (String) -> Unit = {},
    answeredState: Boolean? = null
) {
    // The padding before background leaves a 16dp by 8dp margin outside the tinted rounded shape.
    // The padding after it insets the content 16dp inside that shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(SdkColors.receiverAccent.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (message.replyToMessageId != null) {
            // Keyed on message and currentUserId, so the quote message is rebuilt only when either
            // of them changes.
            val replyTo = remember(message, currentUserId) {
                // The emptiness check keeps a blank user id from matching a blank sender id. For
                // example, currentUserId "" and replyToSenderId "" give false.
                val isFromMe = message.replyToSenderId == currentUserId && currentUserId.isNotEmpty()
                // Missing reply fields fall back to empty strings and TEXT, and status and
                // timestamps are zero. senderType follows isFromMe, while type is always
                // CUSTOMER.
                Message(
                    id = message.replyToMessageId,
                    conversationId = message.conversationId,
                    ticketId = message.ticketId,
                    senderId = message.replyToSenderId ?: "",
                    senderType = if (isFromMe) "customer" else "agent",
                    senderName = message.replyToSenderName ?: "",
                    type = MessageType.CUSTOMER,
                    message = message.replyToContent ?: "",
                    messageType = message.replyToMessageType ?: MessageContentType.TEXT,
                    status = MessageStatus(0L),
                    createdAt = 0L,
                    updatedAt = 0L,
                    isFromMe = isFromMe,
                )
            }
            // The id is read again inside the lambda, so a click does nothing when it is null.
            // Remembering the lambda keeps its identity stable until message or onReplyClick
            // changes.
            val replyClick: () -> Unit = remember(message, onReplyClick) { { message.replyToMessageId?.let { onReplyClick(it) } } }
            ReplyMessageQuote(replyTo = replyTo, isFromMe = false, onClick = replyClick)
            Spacer(modifier = Modifier.height(12.dp))
        }

        Text(
            text = "Is this issue solved?",
            color = SdkColors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = appTypography().titleMedium
        )
        Spacer(modifier = Modifier.height(12.dp))

        // Since answeredState is a Boolean?, the else branch sees only true or false. True shows
        // the green solved text and false shows the red not-solved text. Clicking a button does
        // not change answeredState, so the buttons stay on screen until the caller recomposes
        // with a new one.
        if (answeredState == null) {
            // UNANSWERED STATE
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Remembered on onResolveAction so the Button receives the same lambda across
                // recompositions unless the callback changes.
                val yesClick = remember(onResolveAction) {
                    {
                        onResolveAction(true)
                    }
                }
                // Both buttons take weight 1f, so they split the row width evenly after the 8dp
                // gap.
                Button(
                    onClick = yesClick,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = SdkColors.primaryAccent)
                ) {
                    Text("Yes", fontWeight = FontWeight.Bold)
                }

                val noClick = remember(onResolveAction) {
                    {
                        onResolveAction(false)
                    }
                }
                OutlinedButton(
                    onClick = noClick,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, SdkColors.textSecondary)
                ) {
                    Text("No", fontWeight = FontWeight.Bold)
                }
            }
        } else {
            // ANSWERED STATE
            Text(
                text = if (answeredState == true) "You marked this as solved" else "You marked this as not solved",
                color = if (answeredState == true) Color(0xFF4CAF50) else Color(0xFFF44336),
                fontWeight = FontWeight.Medium,
                style = appTypography().bodyMedium
            )
        }
    }
}
