/*
 * Shows a still frame from the video at the given path, pulled once per path in a background
 * coroutine into a remembered state. Until a frame arrives, or if none can be read, a black box of
 * the same modifier stands in.
 */
package com.pelritec.rensavik.ui.chat.components

import android.media.MediaMetadataRetriever
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun VideoThumbnail(path: String, modifier: Modifier) {
    // Keyed on path, so a new path resets the state to null and shows the black box until its own
    // frame loads.
    val thumbnail = remember(path) { mutableStateOf<ImageBitmap?>(null) }

    // Extract the frame on the IO dispatcher so it doesn't block the UI rendering
    LaunchedEffect(path) {
        // A blank path skips extraction, leaving the placeholder.
        if (path.isNotBlank()) {
            withContext(Dispatchers.IO) {
                try {
                    val retriever = MediaMetadataRetriever()
                    val bmp = try {
                        retriever.setDataSource(path)
                        // Grab a representative frame
                        retriever.getFrameAtTime()
                    } finally {
                        // Released in finally so the retriever is freed even when setDataSource or
                        // frame reading throws.
                        retriever.release()
                    }
                    // A null frame keeps the state null, so the black box stays.
                    thumbnail.value = bmp?.asImageBitmap()
                } catch (e: Exception) {
                    // Any failure leaves the state untouched rather than crashing the composition.
                    e.printStackTrace()
                }
            }
        }
    }

    if (thumbnail.value != null) {
        Image(
            bitmap = thumbnail.value!!,
            contentDescription = "Video Thumbnail",
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } else {
        Box(modifier = modifier.background(Color.Black))
    }
}
