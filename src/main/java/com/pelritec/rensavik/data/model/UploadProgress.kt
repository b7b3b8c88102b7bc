/*
 * Holds one message's upload state, deriving a percentage and a completion flag from byte counts.
 */
package com.pelritec.rensavik.data.model

/**
 * Represents upload progress for a file
 */
data class UploadProgress(
    val messageId: String,
    val bytesTransferred: Long = 0,
    val totalBytes: Long = 0,
    val isUploading: Boolean = true,
    val error: String? = null
) {
    /**
     * For example, 512 of 2048 bytes gives 25.0.
     */
    val progressPercentage: Float
        get() = if (totalBytes > 0) {
            (bytesTransferred.toFloat() / totalBytes.toFloat()) * 100f
        } else {
            0f
        }
    
    /**
     * False while uploading or when total is zero.
     */
    val isComplete: Boolean
        get() = bytesTransferred >= totalBytes && totalBytes > 0 && !isUploading
}
