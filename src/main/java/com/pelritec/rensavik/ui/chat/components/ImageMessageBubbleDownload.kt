/*
 * Runs an image download through MediaCache and writes the downloading flag, the progress fraction
 * and the final result into Compose state passed in by the caller.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.runtime.MutableState
import com.pelritec.rensavik.utils.MediaCache

private suspend fun handleDownload(
    mediaCache: MediaCache,
    filePath: String,
    isDownloading: MutableState<Boolean>,
    downloadProgress: MutableState<Float>,
    isDownloaded: MutableState<Boolean>
) {
    isDownloading.value = true
    // Progress is cleared before the call so a retry does not show a stale value.
    downloadProgress.value = 0f
    
    val localPath = mediaCache.downloadFile(
        url = filePath,
        onProgress = { progress -> downloadProgress.value = progress }
    )
    
    isDownloading.value = false
    // Any non-null local path counts as success.
    isDownloaded.value = localPath != null
}
