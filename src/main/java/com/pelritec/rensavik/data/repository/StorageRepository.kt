/*
 * Defines suspend storage calls for ticket attachments, each reporting success or failure through
 * a Result rather than throwing; uploads can report progress as bytes sent against a total.
 */
package com.pelritec.rensavik.data.repository

/**
 * Storage operations for attachments
 */
interface StorageRepository {
    suspend fun uploadFile(
        localPath: String,
        ticketId: String,
        fileName: String,
        onProgress: ((bytesUploaded: Long, totalBytes: Long) -> Unit)? = null
    ): Result<String>

    suspend fun downloadFile(
        url: String,
        destinationPath: String
    ): Result<Unit>

    suspend fun deleteFile(url: String): Result<Unit>

    suspend fun getDownloadUrl(remotePath: String): Result<String>
}
