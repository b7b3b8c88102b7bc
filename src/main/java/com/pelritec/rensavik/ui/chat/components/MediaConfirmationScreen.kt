/*
 * Shows a full-screen black confirmation view for one picked file before it is sent, with a
 * caption field and send and cancel controls. The preview is chosen by flags: `isDocument` shows
 * an icon and file name, `isVideo` shows `VideoThumbnail`, and anything else shows
 * `MediaImagePreview`. `isDocument` is checked first, so it wins if both flags are true. The
 * caption lives only in local state. Sending hands `mediaPath` and the caption to `onSend`, while
 * the close button and the system back action both end in `onCancel`.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.pelritec.rensavik.ui.theme.SdkColors
import com.pelritec.rensavik.utils.BackPressHandler
import com.pelritec.rensavik.utils.FileTypeRegistry
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Media confirmation screen with optional caption
 * Shows preview of media with send/cancel options and caption text field
 * Displays document icon for document type files
 */
@Composable
fun MediaConfirmationScreen(
    mediaPath: String,
    isVideo: Boolean = false,
    isDocument: Boolean = false,
    onSend: (String, String?) -> Unit,
    onCancel: () -> Unit
) {
    // The system back action is routed to the same callback as the close button, so both ways of
    // leaving the screen behave the same.
    BackPressHandler(onCancel)
    // Because `remember` has no keys, the typed caption survives recompositions and is kept even
    // if a new `mediaPath` arrives while this screen stays in composition.
    var caption by remember { mutableStateOf("") }

    // Children of this Box are stacked in order, so the preview is drawn first and the top and
    // bottom bars lie over it. The system-bar inset padding keeps the whole stack out from under
    // the status and navigation bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .windowInsetsPadding(WindowInsets.systemBars)
    ) {
        // Media preview area
        if (isDocument) {
            // Document icon display
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Only document files reach this branch.
                Column(
                    modifier = Modifier.padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The name from `FileTypeRegistry` is preferred. If it gives null, the text
                    // after the last slash is used instead, so "files/report.PDF" gives
                    // "report.PDF", and a path with no slash is used whole.
                    val fileName =
                        FileTypeRegistry.getFileName(mediaPath) ?: mediaPath.substringAfterLast('/')
                    // The empty-string fallback means a name with no dot gets an empty extension
                    // and so the generic icon. Lowercasing lets "report.PDF" match "pdf". Only the
                    // last dot counts, so "backup.tar.gz" yields "gz" and also falls to the
                    // generic icon.
                    val extension = fileName.substringAfterLast('.', "").lowercase()

                    // Select appropriate icon based on file extension
                    val icon = when (extension) {
                        "pdf" -> Icons.Default.PictureAsPdf
                        "doc", "docx" -> Icons.Default.Description
                        "txt" -> Icons.Default.Description
                        "jpg", "jpeg", "png", "gif", "webp" -> Icons.Default.Image
                        "mp4", "avi", "mkv", "mov" -> Icons.Default.Videocam
                        else -> Icons.AutoMirrored.Filled.InsertDriveFile
                    }

                    // The content description stays "Document" whatever icon the extension
                    // selected.
                    Icon(
                        imageVector = icon,
                        contentDescription = "Document",
                        modifier = Modifier.size(120.dp),
                        tint = SdkColors.textOnColor
                    )
                    // This spacer separates the large icon from the file name below it.
                    Spacer(Modifier.height(24.dp))
                    // The derived name is shown as is, without shortening, inside 16dp of side
                    // padding on top of the column's own 32dp.
                    Text(
                        fileName,
                        color = SdkColors.textOnColor,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
            }
        } else if (isVideo) {
            // Video player
            VideoThumbnail(
                path = mediaPath,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // Image viewer
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // `ContentScale.Fit` keeps the whole image visible inside the screen, leaving the
                // black background showing on the sides that do not fill.
                MediaImagePreview(
                    path = mediaPath,
                    contentDescription = "Captured photo",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // Top bar - Cancel button
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .align(Alignment.TopStart),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Cancel button
            IconButton(
                onClick = onCancel,
                modifier = Modifier
                    .size(48.dp)
                    .background(SdkColors.overlayBackground, CircleShape)
            ) {
                // This is the only control in the top bar, so `SpaceBetween` leaves it at the
                // start edge.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Cancel",
                    tint = SdkColors.textOnColor
                )
            }

        }

        // Bottom bar - Caption text field
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(Color.Black.copy(alpha = 0.7f))
                .imePadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // In the enclosing Column's modifier chain, the translucent background comes before
            // `imePadding`, so the dark band extends down behind the keyboard inset. The 16dp
            // padding comes after it, so it applies inside the lifted area. The field is
            // single-line at a fixed 56dp height, and the send button is placed in its trailing
            // slot rather than beside it.
            OutlinedTextField(
                value = caption,
                onValueChange = { caption = it },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                placeholder = {
                    Text("Add a caption...")
                },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = SdkColors.textOnColor,
                    unfocusedTextColor = SdkColors.textOnColor,
                    cursorColor = SdkColors.textOnColor,
                    focusedBorderColor = SdkColors.textOnColor.copy(alpha = 0.5f),
                    unfocusedBorderColor = SdkColors.textOnColor.copy(alpha = 0.3f)
                ),
                shape = RoundedCornerShape(24.dp),
                singleLine = true,
                trailingIcon = {
                    //Just for Padding only
                    Box(modifier = Modifier.padding(end = 5.dp)) {
                        // A caption that is empty or only whitespace is sent as null. Any other
                        // caption is passed exactly as typed, untrimmed, so "  " becomes null
                        // while " hi " stays " hi ".
                        IconButton(
                            onClick = {
                                val finalCaption = if (caption.isBlank()) null else caption
                                onSend(mediaPath, finalCaption)
                            },
                            modifier = Modifier
                                .size(48.dp)
                                .background(SdkColors.primaryAccent, CircleShape)
                        ) {
                            // The send icon uses its own tint so it stands out against the
                            // accent-coloured circle behind it.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.Send,
                                contentDescription = "Send",
                                tint = SdkColors.sendIconTint
                            )
                        }
                    }
                }
            )
        }
    }
}

/**
 * This is a design-time preview only. It sets `isVideo` to true with a made-up path, so it shows
 * the video branch.
 */
@Preview
@Composable
fun PreviewMediaConfirmationScreen() {
    // The callbacks are no-ops, so tapping send or cancel in the preview does nothing.
    MediaConfirmationScreen(
        mediaPath = "path/to/media",
        isVideo = true,
        onSend = { _, _ -> },
        onCancel = {}
    )
}
