/*
 * Renders one image chat message as a bubble with an optional reply quote, the image, an optional
 * caption and a footer holding the time and, for own messages, a status icon. The image source is
 * the first attachment's URL, or the message text when there is no attachment. A remembered media
 * cache and three local state values decide what a tap does: an own or cached image calls
 * onImageClick, while any other image is downloaded by a coroutine started from the tap. While an
 * upload is running, a percentage overlay covers the image and a clock icon replaces the status
 * icon.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.SubcomposeAsyncImage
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
 * The caller supplies the bubble colour and shape; an empty currentUserId means no quoted message
 * is treated as the current user's.
 */
@Composable
fun ImageMessageBubble(
    message: Message,
    isFromMe: Boolean,
    backgroundColor: Color,
    shape: Shape,
    currentUserId: String = "",
    uploadProgress: UploadProgress? = null,
    onImageClick: () -> Unit = {},
    onReplyClick: (String) -> Unit = {}
) {
    // The first attachment's URL, or the message text when there is no attachment
    val filePath = message.attachments.firstOrNull()?.url ?: message.message
    // The text is only a caption when the message also carries an attachment
    val caption = if (message.attachments.isNotEmpty()) {
        // takeIf turns blank text into null, so an attachment whose message is "  " shows no
        // caption.
        message.message.takeIf { it.isNotBlank() }
    } else {
        null
    }
    val mediaCache = rememberMediaCache()
    // Downloads are launched in this scope, which belongs to the composition, so a running
    // download is cancelled if the bubble leaves the screen.
    val scope = rememberCoroutineScope()

    // Keyed on filePath, so a message with a new path reads the cache again during composition
    // instead of keeping the old flag.
    var isDownloaded by remember(filePath) { mutableStateOf(mediaCache.getCachedPath(filePath) != null) }
    // This flag stops repeated taps from starting a second download while one is still running.
    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf(0f) }

    // Refresh the cached state of received images
    LaunchedEffect(filePath) {
        if (!isFromMe) {
            // Only received images need this check, because the tap handler never reads
            // isDownloaded for sent ones.
            isDownloaded = mediaCache.getCachedPath(filePath) != null
        }
    }

    // The 4dp padding sits inside the shaped background, and the bubble is never wider than 280dp.
    Box(
        modifier = Modifier
            .background(backgroundColor, shape)
            .padding(4.dp)
            .widthIn(max = 280.dp)
    ) {
        Column {
            // Show reply quote if this message is a reply
            if (message.replyToMessageId != null) {
                // Both tests are needed: with the default empty currentUserId, an empty
                // replyToSenderId would otherwise match and mark the quote as the user's own.
                val isReplyFromCurrentUser =
                    message.replyToSenderId == currentUserId && currentUserId.isNotEmpty()
                // The quote is built as a new Message from the reply fields. Its type is always
                // CUSTOMER, its status and times are zero, and senderType is "customer" or "agent"
                // depending on the sender test above.
                ReplyMessageQuote(
                    replyTo = Message(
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
                        createdAt = 0L,
                        updatedAt = 0L,
                        isFromMe = isReplyFromCurrentUser
                    ),
                    isFromMe = isFromMe,
                    onClick = {
                        message.replyToMessageId?.let { onReplyClick(it) }
                    }
                )
            }

            // The image area always stays between 150dp and 300dp tall, whatever the image's own
            // size, and gets a half-transparent backing while the image loads.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 150.dp, max = 300.dp)
                    .background(SdkColors.overlayBackground.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .clip(RoundedCornerShape(12.dp))
            ) {
                // The loading slot shows a spinner until the image is ready, and Crop fills the
                // rounded box without leaving gaps.
                SubcomposeAsyncImage(
                    model = filePath,
                    contentDescription = "Photo",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(12.dp))
                        .background(SdkColors.overlayBackground, RoundedCornerShape(12.dp))
                        .clickable {
                            // Sent or already cached images open directly; others are downloaded first
                            if (isFromMe || isDownloaded) {
                                onImageClick()
                            } else if (!isDownloading) {
                                // The tap that starts a download does not open the image; the user
                                // must tap again once isDownloaded is true.
                                scope.launch {
                                    isDownloading = true
                                    downloadProgress = 0f
                                    val cachedPath = mediaCache.downloadFile(filePath) { progress ->
                                        downloadProgress = progress
                                    }
                                    // A null path from downloadFile counts as failure, which
                                    // leaves isDownloaded false so that a later tap tries again.
                                    isDownloaded = cachedPath != null
                                    // This is cleared on both success and failure; otherwise the
                                    // !isDownloading guard would block every later tap.
                                    isDownloading = false
                                }
                            }
                        },
                    loading = {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(32.dp),
                                color = SdkColors.textPrimary,
                                strokeWidth = 2.dp
                            )
                        }
                    },
                    contentScale = ContentScale.Crop
                )

                // Upload overlay with percentage
                if (uploadProgress != null && uploadProgress.isUploading) {
                    // The overlay sits on top of the image, so it covers it while isUploading is
                    // true.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The percentage is divided by 100 to give the 0–1 range the indicator
                            // expects. For example, 42.7 draws 0.427 of the ring.
                            CircularProgressIndicator(
                                progress = { uploadProgress.progressPercentage / 100f },
                                modifier = Modifier.size(56.dp),
                                color = Color.White,
                                strokeWidth = 4.dp
                            )
                            // toInt truncates, so 42.7 is shown as "42%".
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

            // Besides skipping empty captions, this check lets caption be used as a non-null
            // String below.
            if (!caption.isNullOrBlank()) {
                Text(
                    text = caption,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                    color = SdkColors.textPrimary,
                    style = appTypography().bodyMedium
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, start = 4.dp, end = 4.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted spacer takes up the free width, which pushes the time and icon to
                // the right edge.
                Spacer(modifier = Modifier.weight(1f))
                // formatTime receives the raw createdAt value of the message.
                Text(
                    text = formatTime(message.createdAt),
                    color = SdkColors.textSecondary,
                    fontSize = 12.sp,
                    style = appTypography().labelSmall
                )
                // Received messages show only the time, with no status icon.
                if (isFromMe) {
                    Spacer(modifier = Modifier.width(4.dp))
                    // The clock icon uses the same upload test as the overlay, so both appear
                    // together and MessageStatusIcon returns only once the upload stops.
                    if (uploadProgress != null && uploadProgress.isUploading) {
                        Icon(
                            imageVector = Icons.Default.Schedule,
                            contentDescription = "Uploading",
                            modifier = Modifier.size(14.dp),
                            tint = SdkColors.textSecondary
                        )
                    } else {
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
