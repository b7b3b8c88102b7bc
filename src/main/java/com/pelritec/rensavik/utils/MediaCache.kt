package com.pelritec.rensavik.utils

/**
 * Cross-platform interface for caching remote media files.
 */
interface MediaCache {
    /**
     * Checks if a file corresponding to the URL is already cached.
     * If cached, returns the absolute path to the local file.
     * If not cached, returns null.
     */
    fun getCachedPath(url: String): String?
    
    /**
     * Downloads the file from the given URL and saves it to the device storage.
     * @param url The remote file URL.
     * @param onProgress Optional callback for download progress.
     * @return The absolute path to the saved file, or null.
     */
    suspend fun downloadFile(url: String, onProgress: ((Float) -> Unit)? = null): String?
}
