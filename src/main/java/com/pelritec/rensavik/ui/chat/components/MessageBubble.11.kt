/*
 * Composables that draw chat bubbles for images, documents and videos, plus the small triangle
 * tail drawn beside a bubble. Each media bubble clips and fills a Box with the given shape and
 * colour and keeps its own remembered download flags and progress. A tap on a received item starts
 * a download through MediaCache in a coroutine. Any other tap is passed to the caller's click
 * callback. While a download runs, a circular progress indicator inside the Box follows the
 * progress reported by the cache.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.UploadProgress
import com.pelritec.rensavik.utils.MediaCache
import kotlinx.coroutines.launch

@Composable
fun ImageMessageBubble(
    message: Message,
    isFromMe: Boolean,
    backgroundColor: Color,
    shape: Shape,
    currentUserId: String,
    uploadProgress: UploadProgress? = null,
    onImageClick: () -> Unit,
    onReplyClick: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse one MediaCache per bubble instead of building a new one
    // on every pass.
    val mediaCache = remember { MediaCache(context) }
    val filePath = message.mediaUrl ?: ""
    // These flags live only while the bubble stays in composition and start as false each time it
    // enters, so nothing here records a download across screens.
    var isDownloaded by remember { mutableStateOf(false) }
    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf(0f) }

    Box(
        modifier = Modifier
            .clip(shape)
            .background(backgroundColor)
            .clickable {
                // Received images are downloaded on first tap; afterwards a tap opens them
                if (!isFromMe && !isDownloaded && !isDownloading) {
                    // The scope from rememberCoroutineScope is tied to this composition, so
                    // leaving the screen cancels a running download.
                    scope.launch {
                        // Setting this flag makes the indicator appear and sends further taps to
                        // the else branch while the download runs.
                        isDownloading = true
                        mediaCache.downloadMedia(filePath) { progress -> downloadProgress = progress }
                        // The flags change only after downloadMedia returns. For example, the
                        // first tap on a received image with both flags false starts the download,
                        // and the next tap calls onImageClick. Sent images always open straight
                        // away.
                        isDownloading = false
                        isDownloaded = true
                    }
                } else {
                    onImageClick()
                }
            }
    ) {
        if (isDownloading) {
            // The lambda form reads downloadProgress when the ring is drawn, so each progress
            // callback redraws it.
            CircularProgressIndicator(progress = { downloadProgress })
        }
    }
}

@Composable
fun DocumentMessageBubble(
    message: Message,
    isFromMe: Boolean,
    backgroundColor: Color,
    shape: Shape,
    currentUserId: String,
    uploadProgress: UploadProgress? = null,
    onClick: () -> Unit,
    onReplyClick: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mediaCache = remember { MediaCache(context) }
    val documentUrl = message.mediaUrl
    var isDownloaded by remember { mutableStateOf(false) }
    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf(0f) }

    Box(
        modifier = Modifier
            .clip(shape)
            .background(backgroundColor)
            .clickable {
                // Received documents are downloaded on first tap; afterwards a tap opens them
                if (!isFromMe && documentUrl != null && !isDownloaded && !isDownloading) {
                    scope.launch {
                        isDownloading = true
                        // The smart cast is allowed because documentUrl is a local val that was
                        // checked for null just before.
                        mediaCache.downloadMedia(documentUrl) { progress -> downloadProgress = progress }
                        isDownloading = false
                        isDownloaded = true
                    }
                } else {
                    onClick()
                }
            }
    ) {
        if (isDownloading) {
            CircularProgressIndicator(progress = { downloadProgress })
        }
    }
}

@Composable
fun VideoMessageBubble(
    message: Message,
    isFromMe: Boolean,
    backgroundColor: Color,
    shape: Shape,
    currentUserId: String,
    uploadProgress: UploadProgress? = null,
    onClick: () -> Unit,
    onReplyClick: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mediaCache = remember { MediaCache(context) }
    val mediaPath = message.mediaUrl
    var isDownloaded by remember { mutableStateOf(false) }
    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf(0f) }

    Box(
        modifier = Modifier
            .clip(shape)
            .background(backgroundColor)
            .clickable {
                // Received videos are downloaded on first tap; afterwards a tap plays them
                if (!isFromMe && mediaPath != null && !isDownloaded && !isDownloading) {
                    scope.launch {
                        isDownloading = true
                        mediaCache.downloadMedia(mediaPath) { progress -> downloadProgress = progress }
                        isDownloading = false
                        isDownloaded = true
                    }
                } else {
                    onClick()
                }
            }
    ) {
        if (isDownloading) {
            CircularProgressIndicator(progress = { downloadProgress })
        }
    }
}

@Composable
fun MessageTail(
    backgroundColor: Color,
    flipped: Boolean
) {
    // The Canvas is fixed at 8dp square. At a density of 2 the size is 16 by 16 pixels, so the
    // points below range from 0 to 16.
    Canvas(modifier = Modifier.size(8.dp)) {
        val path = Path().apply {
            // The flipped path mirrors the other one horizontally. At 16 pixels it runs through
            // (16,0), (0,0) and (16,16), while the unflipped path runs through (0,0), (16,0) and
            // (0,16).
            if (flipped) {
                // Tail with its right angle at the top right corner
                moveTo(size.width, 0f)
                lineTo(0f, 0f)
                lineTo(size.width, size.height)
                close()
            } else {
                // Tail with its right angle at the top left corner
                moveTo(0f, 0f)
                lineTo(size.width, 0f)
                lineTo(0f, size.height)
                close()
            }
        }
        // drawPath fills by default, so the closed triangle is painted solid in the bubble colour.
        drawPath(
            path = path,
            color = backgroundColor
        )
    }
}

// Preview
@Preview(showBackground = true)
@Composable
fun PreviewVoiceMessage() {
    // The preview shows only a text label inside WidgetTheme, so it needs no Message or
    // MediaCache.
    WidgetTheme {
        // This would need a sample message and media cache for real preview
        Text("Voice Message Bubble Preview Placeholder")
    }
}
