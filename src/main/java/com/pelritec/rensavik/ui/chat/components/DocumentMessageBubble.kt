/*
 * Draws a chat bubble for a document message. It takes the file name and extension from the first
 * attachment, maps the extension to an icon and tint, and stacks an optional reply quote, a file
 * info row, and a timestamp with status. For incoming documents, a tap first downloads the file
 * through the media cache and tracks progress in remembered state; onClick runs only once the file
 * is cached. Outgoing documents call onClick straight away. While the caller's UploadProgress
 * reports an upload, a dark overlay with a percentage ring covers the whole bubble.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
 * Message bubble for document messages
 */
@Composable
fun DocumentMessageBubble(
    message: Message,
    isFromMe: Boolean,
    backgroundColor: Color,
    shape: Shape,
    currentUserId: String = "",
    uploadProgress: UploadProgress? = null,
    onClick: () -> Unit = { },
    onReplyClick: (String) -> Unit = { },
) {
    // Only the first attachment is read, here and again for the URL below, so any further
    // attachments never show in this bubble.
    val attachment = message.attachments.firstOrNull()
    // The name falls back from the attachment's file name to the message text, and then to
    // "Document" when that text is blank. For example, no attachment and a message of "  " gives
    // "Document".
    val fileName = attachment?.fileName ?: message.message.ifBlank { "Document" }
    // Passing "" as the default makes a name with no dot yield an empty extension, which lands in
    // the generic icon branch. "Report.PDF" becomes "pdf", and "a.tar.gz" becomes "gz".
    val extension = fileName.substringAfterLast('.', "").lowercase()


    // URL used to download the document
    val documentUrl = message.attachments.firstOrNull()?.url

    // The scope is tied to this composition, so a download started from a tap is cancelled when
    // the bubble leaves the screen.
    val mediaCache = rememberMediaCache()
    val scope = rememberCoroutineScope()

    // Check if document is already cached
    val isDownloaded = remember(documentUrl) {
        // The initial value comes from a synchronous cache lookup on first composition and is
        // recomputed when documentUrl changes. A null URL gives false.
        mutableStateOf(documentUrl?.let { mediaCache.getCachedPath(it) } != null)
    }
    // This flag lets a tap during a running download be ignored instead of starting a second one.
    val isDownloading = remember { mutableStateOf(false) }
    // The fraction runs from 0 to 1 as reported by onProgress and feeds both the progress ring and
    // the percentage text.
    val downloadProgress = remember { mutableStateOf(0f) }

    // Update download status for incoming documents
    LaunchedEffect(documentUrl) {
        // The cache is re-checked after composition only for incoming documents. Outgoing bubbles
        // never show the download states, because every download branch also requires !isFromMe.
        if (documentUrl != null && !isFromMe) {
            isDownloaded.value = mediaCache.getCachedPath(documentUrl) != null
        }
    }

    // Determine icon and color based on file extension
    val (icon, iconColor) = when (extension) {
        "avi", "mkv", "mp4", "mov" -> Pair(Icons.Default.Videocam, SdkColors.documentVideo)
        "csv", "xls", "xlsx" -> Pair(Icons.AutoMirrored.Filled.InsertDriveFile, SdkColors.documentSpreadsheet)
        "doc", "txt", "docx" -> Pair(Icons.Default.Description, SdkColors.documentText)
        "gif", "jpg", "png", "jpeg", "webp" -> Pair(Icons.Default.Image, SdkColors.documentImage)
        "pdf" -> Pair(Icons.Default.PictureAsPdf, SdkColors.documentPdf)
        else -> Pair(Icons.AutoMirrored.Filled.InsertDriveFile, SdkColors.documentGeneric)
    }

    // A Box is used as the root so the upload overlay declared after the Column can stack on top
    // of it with matchParentSize.
    Box(
        modifier = Modifier
            .background(
                color = backgroundColor,
                shape = shape
            )
            .clickable {
                // For incoming messages, download if not already cached
                if (!isFromMe && documentUrl != null) {
                    // Taps on an incoming document resolve in order: if the file is cached, open
                    // it; if it is neither cached nor downloading, start a download; if a download
                    // is running, do nothing.
                    if (isDownloaded.value) {
                        // Already cached, open it
                        onClick()
                    } else if (!isDownloading.value) {
                        // Start download
                        // A failed download leaves the flag false, so "Tap to download" comes
                        // back and the next tap retries. A successful download does not open
                        // the file by itself; the user taps again, which reaches onClick.
                        scope.launch {
                            handleDownload(mediaCache, documentUrl, isDownloading, downloadProgress, isDownloaded)
                        }
                    }
                } else {
                    // For outgoing messages or no URL, just trigger click
                    onClick()
                }
            }
            .padding(8.dp)
            .widthIn(max = 280.dp)
    ) {
        Column {
            // Reply quote if exists
            if (message.replyToMessageId != null) {
                // The isNotEmpty check keeps an empty replyToSenderId from matching the default
                // empty currentUserId and wrongly marking the quote as the user's own.
                val isReplyFromCurrentUser =
                    message.replyToSenderId == currentUserId && currentUserId.isNotEmpty()

                // A placeholder Message is built from the reply fields only to feed
                // ReplyMessageQuote. Status and timestamps are zero, type is always CUSTOMER, and
                // senderType is "customer" or "agent" depending on isReplyFromCurrentUser.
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
                    onClick = { message.replyToMessageId?.let { onReplyClick(it) } }
                )
            }

            // Document info row
            Row(
                modifier = Modifier.padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // File type icon
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(
                            iconColor.copy(alpha = 0.1f),
                            RoundedCornerShape(8.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Show download indicator or file icon
                    if (isDownloading.value) {
                        // The icon slot shows one of three things in priority order: the progress
                        // ring while downloading, then the download arrow for an uncached incoming
                        // file, then the icon for the file type.
                        CircularProgressIndicator(
                            progress = { downloadProgress.value },
                            modifier = Modifier.size(24.dp),
                            color = iconColor,
                            strokeWidth = 2.dp
                        )
                    } else if (!isFromMe && !isDownloaded.value) {
                        // Show download icon for incoming non-cached documents
                        Icon(
                            imageVector = Icons.Default.Download,
                            contentDescription = "Download",
                            modifier = Modifier.size(24.dp),
                            tint = iconColor
                        )
                    } else {
                        // Show file type icon
                        Icon(
                            imageVector = icon,
                            contentDescription = extension,
                            modifier = Modifier.size(24.dp),
                            tint = iconColor
                        )
                    }
                }

                Spacer(modifier = Modifier.width(12.dp))

                // File info
                Column(modifier = Modifier.weight(1f)) {
                    // The file name is cut off after two lines, so long names do not stretch the
                    // bubble, whose width is capped at 280 dp.
                    Text(
                        text = fileName,
                        color = SdkColors.textPrimary,
                        maxLines = 2,
                        style = appTypography().bodyMedium.copy(
                            fontWeight = FontWeight.Medium
                        ),
                    )
                    if (isDownloading.value) {
                        // Progress is truncated, not rounded, by toInt. For example, 0.457 shows
                        // "45% • Downloading...".
                        Text(
                            text = "${(downloadProgress.value * 100).toInt()}% • Downloading...",
                            color = SdkColors.textSecondary,
                            fontSize = 13.sp,
                            style = appTypography().labelSmall
                        )
                    } else if (!isFromMe && !isDownloaded.value) {
                        // This hint shows only for incoming files that are neither cached nor
                        // downloading. Outgoing and cached files show no subtitle.
                        Text(
                            text = "Tap to download",
                            color = SdkColors.textSecondary,
                            fontSize = 13.sp,
                            style = appTypography().labelSmall
                        )
                    }
                }
            }

            // Timestamp and status
            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = formatTime(message.createdAt),
                    color = SdkColors.textSecondary,
                    fontSize = 12.sp,
                    style = appTypography().labelSmall,
                )

                // Delivery status appears only on the user's own messages. An active upload
                // replaces the status icon with a clock.
                if (isFromMe) {
                    // Show appropriate status icon based on upload progress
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

        // Overlay shown while the document is uploading
        if (uploadProgress != null && uploadProgress.isUploading) {
            // The overlay fills the whole bubble, reply quote included, and uses the bubble's
            // shape so the dark layer follows its rounded corners.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.Black.copy(alpha = 0.7f), shape)
                    .padding(8.dp),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    contentAlignment = Alignment.Center
                ) {
                    // progressPercentage is on a 0 to 100 scale and is divided by 100 for the
                    // ring, so 62 draws a ring 0.62 full.
                    CircularProgressIndicator(
                        progress = { uploadProgress.progressPercentage / 100f },
                        modifier = Modifier.size(48.dp),
                        color = Color.White,
                        strokeWidth = 4.dp
                    )

                    // The label sits centred over the ring in the same inner Box and drops any
                    // fraction through toInt, so 62.9 shows "62%".
                    Text(
                        text = "${uploadProgress.progressPercentage.toInt()}%",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        style = appTypography().labelSmall,
                    )
                }
            }
        }
    }
}
