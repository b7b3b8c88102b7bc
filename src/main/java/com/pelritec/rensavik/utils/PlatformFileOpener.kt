package com.pelritec.rensavik.utils

/**
 * Cross-platform interface for opening local files.
 */
interface PlatformFileOpener {
    /**
     * Attempts to open the file at the given local path.
     * @param path Absolute local file path.
     */
    fun openFile(path: String)
}
