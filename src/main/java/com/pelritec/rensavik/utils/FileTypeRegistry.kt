/*
 * Keeps process-wide maps from a path to its registered MIME type and file name, which the lookups
 * and the video and image prefix checks read.
 */
package com.pelritec.rensavik.utils

/**
 * Utility to track the content type (MIME type) and file name registered for file paths.
 * Lets callers check whether a registered path is a video or an image.
 */
object FileTypeRegistry {
    private val types = mutableMapOf<String, String>()
    private val fileNames = mutableMapOf<String, String>()

    fun register(path: String, mimeType: String, fileName: String? = null) {
        types[path] = mimeType
        // A null name keeps any name stored earlier for the path, while the type is always
        // overwritten.
        if (fileName != null) {
            fileNames[path] = fileName
        }
    }

    fun get(path: String): String? {
        return types[path]
    }

    fun getFileName(path: String): String? {
        return fileNames[path]
    }

    fun isVideo(path: String): Boolean {
        return get(path)?.startsWith("video/") ?: false
    }

    fun isImage(path: String): Boolean {
        return get(path)?.startsWith("image/") ?: false
    }
}
