/*
 * Draws one chat message as a full-width row that can be tapped, long-pressed and swiped right to
 * reply. MessageBubble first picks the side, colour and corner shape from isFromMe, except that
 * confirmation messages are always drawn on the left. A horizontal drag moves the whole column
 * through a shared Animatable, and releasing it past a threshold calls onReply. System messages go
 * to SystemMessage. Other messages sit between optional tails and are handed to a media bubble by
 * content type, while plain text is drawn inline with a reply quote, a time and a status or upload
 * icon.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.MessageContentType
import com.pelritec.rensavik.data.model.MessageStatus
import com.pelritec.rensavik.data.model.MessageType
import com.pelritec.rensavik.data.model.UploadProgress
import com.pelritec.rensavik.ui.theme.SdkColors
import com.pelritec.rensavik.ui.theme.appTypography
import kotlinx.coroutines.launch

/**
 * Every callback defaults to a no-op, so callers pass only what they handle. Image, video,
 * document, long-click and reply callbacks get this message, while onReplyClick gets only the id
 * of the quoted message.
 */
@Composable
fun MessageBubble(
  message: Message,
  currentUserId: String = "",
  uploadProgress: UploadProgress? = null,
  onImageClick: (Message) -> Unit = {},
  onDocumentClick: (Message) -> Unit = {},
  onVideoClick: (Message) -> Unit = {},
  onReply: (Message) -> Unit = {},
  onReplyClick: (String) -> Unit = {},
  isHighlighted: Boolean = false,
  isSelected: Boolean = false,
  onLongClick: (Message) -> Unit = {},
  onResolveAction: (Boolean) -> Unit = {},
  answeredState: Boolean? = null,
  onClick: () -> Unit = {},
) {
  // Check if this is a ticket solve confirmation message
  val isConfirmationMessage = message.message.contains("[TICKET_SOLVE_CONFIRMATION]") || 
                               message.message.contains("Is this issue solved?")

  // For confirmation messages, show as left message (like from agent)
  val isFromMe = if (isConfirmationMessage) {
    // Forcing false here does more than move the bubble left. It also switches to the received
    // colour, shape and left tail, and hides the status icon, whatever message.isFromMe says.
    false // Show confirmation as left message (agent-style)
  } else {
    message.isFromMe
  }
  // Only the content column's horizontalAlignment uses this. The outer Box picks its own alignment
  // from isFromMe.
  val alignment = if (isFromMe) Alignment.End else Alignment.Start
  val backgroundColor = if (isFromMe) SdkColors.messageBubbleSent else SdkColors.messageBubbleReceived

  // For confirmation messages, always use received bubble shape (left side)
  val shape =
    if (isFromMe) {
      // The sharp top-end corner is where the right tail is drawn for sent messages.
      RoundedCornerShape(
        topStart = 16.dp,
        topEnd = 0.dp,
        bottomEnd = 16.dp,
        bottomStart = 16.dp,
      )
    } else {
      // The sharp top-start corner meets the left tail drawn for received and confirmation
      // messages.
      RoundedCornerShape(
        topStart = 0.dp,
        topEnd = 16.dp,
        bottomEnd = 16.dp,
        bottomStart = 16.dp,
      )
    }

  // Swipe to Reply State
  val offsetX = remember { Animatable(0f) }
  // snapTo and animateTo are suspend functions, so the gesture callbacks, which are not
  // coroutines, launch them in this composition-bound scope.
  val scope = rememberCoroutineScope()

  // The selection tint fills the whole row width, not just the bubble.
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .background(if (isSelected) SdkColors.primaryAccent.copy(alpha = 0.2f) else Color.Transparent),
    contentAlignment = if (isFromMe) Alignment.CenterEnd else Alignment.CenterStart
  ) {
      // Reply Icon (Background)
      if (kotlin.math.abs(offsetX.value) > 0f) {
          // The icon exists only while the row is displaced. It stays at the row's start, in the
          // space that the bubble uncovers as it moves right.
          Icon(
              imageVector = Icons.AutoMirrored.Filled.Reply,
              contentDescription = "Reply",
              modifier = Modifier
                  .padding(horizontal = 16.dp)
                  .align(Alignment.CenterStart)
          )
      }

      // The highlight background comes after the padding in the modifier chain, so it is inset 8dp
      // horizontally and 4dp vertically inside the row.
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .graphicsLayer { translationX = offsetX.value }
          .combinedClickable(
            onLongClick = { onLongClick(message) },
            onClick = onClick
          )
          .pointerInput(Unit) {
              detectHorizontalDragGestures(
                  onDragEnd = {
                      if (kotlin.math.abs(offsetX.value) > 100f) {
                          // The offset is clamped to 0 to 200 while dragging, so abs only ever
                          // sees a non-negative value. For example, releasing at 150px calls
                          // onReply and then springs back, while releasing at 80px only springs
                          // back. A leftward drag stays at 0 and never triggers a reply.
                          onReply(message)
                      }
                      scope.launch { resetOffset(offsetX) }
                  },
                  // A drag taken over by a parent springs back too, without a reply
                  onDragCancel = { scope.launch { resetOffset(offsetX) } },
                  onHorizontalDrag = { change, dragAmount ->
                      val newOffset = offsetX.value + dragAmount
                      // Only positive drag is allowed, up to 200px, to reveal the reply icon
                      val constrainedOffset = newOffset.coerceIn(0f, 200f)
                      scope.launch {
                          // snapTo moves without animation, so the bubble follows the finger. A
                          // coroutine is launched for each drag event.
                          snapToOffset(offsetX, constrainedOffset)
                      }
                  }
              )
          }
          .padding(horizontal = 8.dp, vertical = 4.dp)
          .then(
            if (isHighlighted) {
              // Rounded 16dp corners keep the highlight close to the bubble shape instead of a
              // hard rectangle.
              Modifier.background(
                SdkColors.primaryAccent.copy(alpha = 0.2f),
                RoundedCornerShape(16.dp)
              )
            } else {
              Modifier
            }
          ),
        horizontalAlignment = alignment,
        verticalArrangement = Arrangement.Top,
      ) {
        // Handle system messages differently
        if (message.type == MessageType.SYSTEM) {
          // System messages skip the tails, the content-type switch and the timestamp row.
          SystemMessage(message = message)
        } else {
    // The Row places at most one tail, before the content for received messages and after it for
    // sent ones.
    Row(
          modifier = Modifier,
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top
        ) {
      // Left Tail
      if (!isFromMe) {
        // flipped = true gives the left-side tail orientation. The right tail uses false.
        MessageTail(color = backgroundColor, flipped = true)
      }
    
            // Check message type and render appropriately
            when (message.messageType) {
              MessageContentType.IMAGE -> {
                // The click callbacks are wrapped so the media bubble calls them with no arguments
                // and this function supplies the message.
                ImageMessageBubble(
                  message = message,
                  isFromMe = isFromMe,
                  backgroundColor = backgroundColor,
                  shape = shape,
                  currentUserId = currentUserId,
                  uploadProgress = uploadProgress,
                  onImageClick = { onImageClick(message) },
                  onReplyClick = onReplyClick,
                )
              }

              MessageContentType.VIDEO -> {
                VideoMessageBubble(
                  message = message,
                  isFromMe = isFromMe,
                  backgroundColor = backgroundColor,
                  shape = shape,
                  currentUserId = currentUserId,
                  uploadProgress = uploadProgress,
                  onClick = { onVideoClick(message) },
                  onReplyClick = onReplyClick,
                )
              }

              MessageContentType.VOICE -> {
                // Unlike the other media bubbles, the voice bubble gets no shape and no click
                // callback.
                VoiceMessageBubble(
                  message = message,
                  isFromMe = isFromMe,
                  backgroundColor = backgroundColor,
                  currentUserId = currentUserId,
                  uploadProgress = uploadProgress,
                  onReplyClick = onReplyClick,
                )
              }

              MessageContentType.DOCUMENT -> {
                DocumentMessageBubble(
                  message = message,
                  isFromMe = isFromMe,
                  backgroundColor = backgroundColor,
                  shape = shape,
                  currentUserId = currentUserId,
                  uploadProgress = uploadProgress,
                  onClick = { onDocumentClick(message) },
                  onReplyClick = onReplyClick,
                )
              }

              else -> {
                // Check if this is a ticket solve confirmation message
                if (message.message == "[TICKET_SOLVE_CONFIRMATION]") {
                  // This branch needs an exact match. A text message that only contains the
                  // marker, or contains the question text, is drawn as a plain text bubble below,
                  // though it is still forced to the left side.
                  SolveConfirmationBubble(
                    message = message,
                    currentUserId = currentUserId,
                    onResolveAction = onResolveAction,
                    onReplyClick = onReplyClick,
                    answeredState = answeredState,
                  )
                } else {
                  // Text message bubble
                  Box(
      modifier = Modifier
              .background(
                color = backgroundColor,
                shape = shape,
              )
              .padding(8.dp)
              .widthIn(max = 280.dp),
                    contentAlignment = Alignment.TopStart,
    ) {
      // The bubble around this column is capped at 280dp wide. Longer text wraps inside it.
      Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // Reply quote inside bubble (if replying to a message)
                      if (message.replyToMessageId != null) {
                        // Create a Message object from the direct reply fields for ReplyMessageQuote
                        // Use remember to ensure it updates when message or currentUserId changes
                        val replyToMessage = remember(message, currentUserId) {
                          // Determine if the reply is from the current user based on sender ID
                          val isReplyFromCurrentUser = message.replyToSenderId == currentUserId &&
                              currentUserId.isNotEmpty()

                          // The quote view needs a Message, so one is built from the flat reply
                          // fields. Missing strings become empty, the content type falls back to
                          // TEXT, and the status and timestamps are zero. Example: if
                          // replyToSenderId and currentUserId are both "u1", the quote reads as
                          // "customer" with isFromMe true. If currentUserId is empty, it is always
                          // "agent".
                          Message(
                            id = message.replyToMessageId ?: "",
                            conversationId = message.conversationId,
                            ticketId = message.ticketId,
                            senderId = message.replyToSenderId ?: "",
                            senderType = if (isReplyFromCurrentUser) "customer" else "agent",
                            senderName = message.replyToSenderName ?: "",
                            type = MessageType.CUSTOMER,
                            message = message.replyToContent ?: "",
                            messageType = message.replyToMessageType ?: MessageContentType.TEXT,
                            status = MessageStatus(0L),
                            createdAt = 0L,
                            updatedAt = 0L,
                            isFromMe = isReplyFromCurrentUser,
                          )
                        }

                        // The quote is styled by the outer message's side, not by who wrote the
                        // quoted message.
                        ReplyMessageQuote(
                          replyTo = replyToMessage,
                isFromMe = isFromMe,
                          onClick = {
                            message.replyToMessageId?.let { onReplyClick(it) }
                          },
                        )
                      }

                      // The body is shown exactly as it is stored, including a confirmation marker
                      // or question that reached this branch.
                      Text(
                        text = message.message,
                        color = SdkColors.textPrimary,
          style = appTypography().bodySmall,
)
        Spacer(modifier = Modifier.height(4.dp))
        // Aligning End inside the Start-aligned column pins the time and status to the bubble's
        // right edge.
        Row(
                        modifier = Modifier.align(Alignment.End),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalAlignment = Alignment.CenterVertically,
          ) {
          // createdAt goes through formatTime, which lives elsewhere in this package.
          Text(
            text = formatTime(message.createdAt),
            color = SdkColors.textSecondary,
            fontSize = 12.sp,
                          style = appTypography().bodySmall,
          )
          // Received and confirmation messages show only the time, with no delivery or upload
          // state.
          if (isFromMe) {
            // Show upload progress icon if uploading
            if (uploadProgress != null && uploadProgress.isUploading) {
              // A clock icon takes the place of the status icon only while uploadProgress reports
              // an upload in progress. Once it stops, or when uploadProgress is null, the message
              // status is shown.
              Icon(
                imageVector = Icons.Default.Schedule,
                contentDescription = "Uploading",
                modifier = Modifier.size(14.dp),
                tint = SdkColors.textSecondary,
              )
            } else {
              MessageStatusIcon(status = message.status, modifier = Modifier.size(14.dp))
            }
          }
        }
      }
    }
                }
              }
            }
      
      // Right Tail
      if (isFromMe) {
        // This mirrors the left tail. It is drawn after the content so it sits on the bubble's
        // sharp top-end corner.
        MessageTail(color = backgroundColor, flipped = false)
          }
              }
            }
          }
        }
      }
