/*
 * Runs a video download through MediaCache. While the download runs, the onProgress callback
 * copies progress into the caller's state, and the last step records whether it succeeded.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.runtime.MutableState
import com.pelritec.rensavik.utils.MediaCache

private suspend fun handleDownload(
    mediaCache: MediaCache,
    mediaPath: String,
    isDownloading: MutableState<Boolean>,
    downloadProgress: MutableState<Float>,
    isDownloaded: MutableState<Boolean>
) {
    isDownloading.value = true
    // Progress is zeroed before the call so a new attempt does not start from an earlier value.
    downloadProgress.value = 0f
    
    val localPath = mediaCache.downloadFile(
        url = mediaPath,
        onProgress = { progress -> downloadProgress.value = progress }
    )
    
    isDownloading.value = false
    // A null path from downloadFile leaves isDownloaded false.
    isDownloaded.value = localPath != null
}
