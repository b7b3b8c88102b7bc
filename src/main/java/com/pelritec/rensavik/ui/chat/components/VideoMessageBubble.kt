/*
 * Draws one chat bubble for a video message. The bubble can hold a quote of the message it replies
 * to, a thumbnail with a play or download button on top, and either a time and status badge over
 * the thumbnail or a caption with the time below it. Three pieces of state are shared between the
 * tap handler and the overlay: `isDownloaded`, `isDownloading` and `downloadProgress`. An incoming
 * video must first be fetched into the media cache through `downloadFile`; only after that does a
 * tap reach `onClick`. An outgoing video always goes straight to `onClick`, and while it uploads a
 * dimmed overlay shows its progress.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.MessageContentType
import com.pelritec.rensavik.data.model.MessageStatus
import com.pelritec.rensavik.data.model.MessageType
import com.pelritec.rensavik.data.model.UploadProgress
import com.pelritec.rensavik.ui.theme.SdkColors
import com.pelritec.rensavik.ui.theme.appTypography
import com.pelritec.rensavik.utils.rememberMediaCache
import kotlinx.coroutines.launch

/**
 * `uploadProgress` drives both the dimmed overlay and the clock icon, and only while
 * `isUploading` is true. `currentUserId` is used only to decide whether the quoted message
 * belongs to the current user. `onReplyClick` receives the id of the message being replied to.
 */
@Composable
fun VideoMessageBubble(
    message: Message,
    isFromMe: Boolean,
    backgroundColor: Color,
    shape: Shape,
    currentUserId: String? = "",
    uploadProgress: UploadProgress? = null,
    onClick: () -> Unit,
    onReplyClick: ((String) -> Unit)? = {}
) {
    // Only the first attachment is shown, and any others are ignored. If there is no attachment or
    // its url is null, `mediaPath` is null, so a black placeholder is drawn and a tap never starts
    // a download.
    val mediaAttachment = message.attachments.firstOrNull()
    val mediaPath = mediaAttachment?.url
    // A blank caption counts as no caption. Then the time badge is drawn over the thumbnail
    // instead of a text section below it.
    val messageText = message.message.takeIf { it.isNotBlank() }
    // Media cache and download state
    val mediaCache = rememberMediaCache()
    // This scope belongs to the composition, so the download coroutine is cancelled when the
    // bubble leaves the composition.
    val scope = rememberCoroutineScope()
    // The key is `mediaPath`, so a different path recomputes this value. The cache is checked
    // right away, so a cached video shows the play icon on its first frame.
    var isDownloaded by remember(mediaPath) {
        mutableStateOf(mediaPath?.let { mediaCache.getCachedPath(it) } != null)
    }
    // These two are remembered without a key, so unlike `isDownloaded` they are not reset when
    // `mediaPath` changes.
    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf(0f) }
    // Check if downloaded
    LaunchedEffect(mediaPath) {
        // Only incoming videos are checked again. For outgoing videos the value does not matter,
        // because their taps always call `onClick` and their overlay never shows the download
        // icon.
        if (mediaPath != null && !isFromMe) {
            isDownloaded = mediaCache.getCachedPath(mediaPath) != null
        }
    }
    Column(
        modifier = Modifier
            .background(backgroundColor, shape)
            .clickable {
                // Incoming videos are downloaded on first tap, otherwise the video is opened
                if (!isFromMe && !isDownloaded && mediaPath != null) {
                    // While the download runs, each progress callback writes `downloadProgress`,
                    // which redraws the ring and the label, and further taps start nothing. If
                    // `downloadFile` returns null, `isDownloaded` stays false, so the next tap
                    // tries the download again.
                    if (!isDownloading) scope.launch {
                        isDownloading = true
                        val cachedPath = mediaCache.downloadFile(mediaPath) { progress ->
                            downloadProgress = progress
                        }
                        isDownloading = false
                        isDownloaded = cachedPath != null
                    }
                } else {
                    // This branch covers outgoing videos, incoming videos already in the cache,
                    // and a null `mediaPath`.
                    onClick()
                }
            }
            .padding(4.dp)
            .widthIn(max = 280.dp)
    ) {
        // This inner column stacks the reply quote above the thumbnail box. The caption section
        // sits after it in the outer column, so it shares the 4dp padding and the 280dp width
        // limit.
        Column {
            // Reply message quote (if replying to a message)
            if (message.replyToMessageId != null) {
                // Check if reply is to current user
                val isReplyFromCurrentUser = (message.replyToSenderId == currentUserId && !currentUserId.isNullOrEmpty())

                // Builds a minimal `Message` just for the quote from the `replyTo*` fields.
                // Missing text and names become empty strings, the content type falls back to
                // TEXT, and the timestamps and status are zero placeholders.
                val replyMessage = Message(
                    id = message.replyToMessageId,
                    conversationId = message.conversationId,
                    ticketId = message.ticketId,
                    senderId = message.replyToSenderId ?: "",
                    senderType = if (isReplyFromCurrentUser) "customer" else "agent",
                    senderName = message.replyToSenderName ?: "",
                    type = MessageType.CUSTOMER,
                    message = message.replyToContent ?: "",
                    messageType = message.replyToMessageType ?: MessageContentType.TEXT,
                    status = MessageStatus(0L),
                    createdAt = 0,
                    updatedAt = 0,
                    isFromMe = isReplyFromCurrentUser
                )
                // A tap on the quote passes the replied-to message id to `onReplyClick`, if one
                // was given.
                ReplyMessageQuote(
                    replyTo = replyMessage,
                    isFromMe = isFromMe,
                    onClick = {
                        message.replyToMessageId?.let { replyId ->
                            onReplyClick?.invoke(replyId)
                        }
                    }
                )
            }
            // Video thumbnail box
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                // Show thumbnail if the video has a path
                if (mediaPath != null) {
                    // The thumbnail comes from the same `mediaPath` and fills the 200dp box. It is
                    // clipped again so its corners match the box.
                    VideoThumbnail(
                        mediaPath,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .fillMaxWidth()
                            .height(200.dp)
                    )
                } else {
                    // Black placeholder if no video
                    Box(
                        modifier = Modifier
                            .size(200.dp, 150.dp)
                            .background(Color.Black, shape = RoundedCornerShape(8.dp))
                    )
                }
                // Play/Download button overlay
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .background(
                            Color.Black.copy(alpha = 0.6f),
                            androidx.compose.foundation.shape.CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The first matching case wins. A running download shows its ring, an incoming
                    // video not yet downloaded shows the download icon, and everything else shows
                    // play. Outgoing videos therefore always show play.
                    when {
                        isDownloading -> {
                            // Show download progress
                            CircularProgressIndicator(
                                progress = { downloadProgress },
                                modifier = Modifier.size(40.dp),
                                color = Color.White,
                                strokeWidth = 3.dp
                            )
                            // The label sits centred inside the ring in the same box. The value is
                            // truncated, so a progress of 0.375 shows as "37%".
                            Text(
                                "${(downloadProgress * 100).toInt()}%",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                style = appTypography().labelSmall
                            )
                        }

                        !isFromMe && !isDownloaded -> {
                            // Show download icon
                            Icon(
                                imageVector = Icons.Default.Download,
                                contentDescription = "Download Video",
                                modifier = Modifier.size(28.dp),
                                tint = Color.White
                            )
                        }

                        else -> {
                            // Show play icon
                            Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = "Play Video",
                                modifier = Modifier.size(32.dp),
                                tint = Color.White
                            )
                        }
                    }
                }

                // The badge appears only when there is no caption. With a caption, the time and
                // status move below the caption text.
                if (messageText == null) {

                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(6.dp)
                            .background(
                                Color.Black.copy(alpha = 0.6f),
                                shape = RoundedCornerShape(10.dp)
                            )
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                        contentAlignment = Alignment.TopStart
                    ) {

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {

                            // `formatTime` turns the `createdAt` value into the label shown in the
                            // badge.
                            Text(
                                text = formatTime(message.createdAt),
                                color = SdkColors.textOnColor,
                                fontSize = 12.sp,
                                style = appTypography().labelSmall
                            )

                            // Delivery status is shown only on the sender's own messages. Incoming
                            // bubbles show just the time.
                            if (isFromMe) {
                                // While the upload is still running, a clock icon takes the place
                                // of the delivery ticks.
                                if (uploadProgress != null && uploadProgress.isUploading) {
                                    Icon(
                                        imageVector = Icons.Default.Schedule,
                                        contentDescription = "Uploading",
                                        modifier = Modifier.size(14.dp),
                                        tint = SdkColors.textOnColor.copy(alpha = 0.7f)
                                    )
                                } else {
                                    // A single check means neither delivered nor read. A double
                                    // check means delivered or read.
                                    val statusIcon =
                                        if (message.status.readAt == null && message.status.deliveredAt == null) {
                                            Icons.Default.Check
                                        } else {
                                            Icons.Default.DoneAll
                                        }

                                    // Only a read message gets the read-receipt colour. For
                                    // example, a message that was delivered but not read shows a
                                    // double check in light gray.
                                    val statusColor =
                                        if (message.status.readAt != null)
                                            SdkColors.readReceiptColor
                                        else
                                            Color.LightGray

                                    Icon(
                                        imageVector = statusIcon,
                                        contentDescription = "Status",
                                        modifier = Modifier.size(14.dp),
                                        tint = statusColor
                                    )
                                }
                            }
                        }
                    }
                }

                // Upload progress overlay
                if (uploadProgress != null && uploadProgress.isUploading) {
                    // This overlay is declared last in the thumbnail box, so it draws above the
                    // play button and the badge. `matchParentSize` makes it cover exactly the
                    // 200dp area.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(
                                Color.Black.copy(alpha = 0.7f),
                                RoundedCornerShape(8.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // `progressPercentage` is on a 0 to 100 scale and the indicator
                            // expects 0 to 1. For example, 65.4 becomes 0.654 and the label shows
                            // "65%".
                            CircularProgressIndicator(
                                progress = { uploadProgress.progressPercentage / 100f },
                                modifier = Modifier.size(56.dp),
                                color = Color.White,
                                strokeWidth = 4.dp
                            )
                            Text(
                                text = "${uploadProgress.progressPercentage.toInt()}%",
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                style = appTypography().labelMedium
                            )
                        }
                    }
                }
            }
        }
        // Caption text (if present)
        if (messageText != null) {
            // The spacer separates the thumbnail from the caption. It is drawn only when a caption
            // exists.
            Spacer(modifier = Modifier.height(4.dp))
            Column(modifier = Modifier.padding(horizontal = 4.dp)) {
                Text(
                    text = messageText,
                    color = SdkColors.textPrimary,
                    style = appTypography().bodyMedium
                )
                // Time below the caption
                Spacer(modifier = Modifier.height(2.dp))
                // `Alignment.End` pushes the time and status row to the right edge, under the
                // caption.
                Row(
                    modifier = Modifier.align(Alignment.End),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This is the same time text as in the badge, but in the secondary text colour
                    // because it sits on the bubble background rather than on the dark badge.
                    Text(
                        text = formatTime(message.createdAt),
                        color = SdkColors.textSecondary,  // Theme color
                        fontSize = 12.sp,
                        style = appTypography().labelSmall
                    )
                    // The logic matches the badge: a clock icon while uploading, otherwise the
                    // status.
                    if (isFromMe) {
                        if (uploadProgress != null && uploadProgress.isUploading) {
                            Icon(
                                imageVector = Icons.Default.Schedule,
                                contentDescription = "Uploading",
                                modifier = Modifier.size(14.dp),
                                tint = SdkColors.textSecondary  // Theme color
                            )
                        } else {
                            // Here the delivery status is drawn by `MessageStatusIcon` from
                            // `message.status`, not by the inline check and colour choice used in
                            // the badge.
                            MessageStatusIcon(
                                status = message.status,
                                modifier = Modifier.size(14.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
