/*
 * Runs a document download through MediaCache and copies its state into Compose state objects
 * owned by the caller, so the bubble can show progress and completion.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.runtime.MutableState
import com.pelritec.rensavik.utils.MediaCache

suspend fun handleDownload(
    mediaCache: MediaCache,
    documentUrl: String,
    isDownloading: MutableState<Boolean>,
    downloadProgress: MutableState<Float>,
    isDownloaded: MutableState<Boolean>
) {
    isDownloading.value = true
    // Progress is reset first so that a repeated download starts at zero.
    downloadProgress.value = 0f
    
    val localPath = mediaCache.downloadFile(
        url = documentUrl,
        onProgress = { progress -> downloadProgress.value = progress }
    )
    
    isDownloading.value = false
    // A null local path means the download failed, so isDownloaded becomes false.
    isDownloaded.value = localPath != null
}
