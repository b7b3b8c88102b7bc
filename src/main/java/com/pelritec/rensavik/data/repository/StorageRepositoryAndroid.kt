/*
 * Implements the storage repository on Android: each call moves to the IO dispatcher, catches any
 * exception and returns a Result instead of throwing. Uploads go under a per-ticket folder and
 * resolve to a download URL. Download and delete take such a URL, turn it back into a storage path
 * with extractPathFromUrl, and pass that path to the injected storage object.
 */
package com.pelritec.rensavik.data.repository

import com.pelritec.rensavik.data.firebase.FirebaseStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Android implementation of StorageRepository using Firebase Storage
 */
internal class StorageRepositoryAndroid(
    private val storage: FirebaseStorage
) : StorageRepository {
    
    override suspend fun uploadFile(
        localPath: String,
        ticketId: String,
        fileName: String,
        onProgress: ((bytesUploaded: Long, totalBytes: Long) -> Unit)?
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val file = File(localPath)
            // Example: ticketId "42" and fileName "a.png" give supportTickets/42/a.png, so a
            // repeated fileName for one ticket targets the same path.
            val remotePath = "supportTickets/$ticketId/$fileName"
            val storageRef = storage.getReference().child(remotePath)
            val uploadTask = storageRef.putFile(android.net.Uri.fromFile(file))
            // The listener is attached only when a callback is given.
            onProgress?.let { callback ->
                uploadTask.addOnProgressListener { taskSnapshot ->
                    val bytesTransferred = taskSnapshot.bytesTransferred
                    val totalBytes = taskSnapshot.totalByteCount
                    callback(bytesTransferred, totalBytes)
                }
            }
            val result = uploadTask.await()
            // The URL is requested only after the upload completes, from the uploaded object's own
            // reference.
            val downloadUrl = result.storage.downloadUrl.await()
            Result.success(downloadUrl.toString())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    override suspend fun downloadFile(
        url: String,
        destinationPath: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Extract Firebase Storage path from URL
            val path = extractPathFromUrl(url)
            storage.downloadFile(path, destinationPath)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    override suspend fun deleteFile(url: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val path = extractPathFromUrl(url)
            storage.deleteFile(path)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    override suspend fun getDownloadUrl(remotePath: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val url = storage.getDownloadUrl(remotePath)
            Result.success(url)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Extracts remote path from Firebase Storage URL
     */
    private fun extractPathFromUrl(url: String): String {
        // The path follows "/o/" up to the query string, with encoded slashes; falls back to the input
        val pattern = "/o/([^?]+)".toRegex()
        val match = pattern.find(url)
        // Example: ".../o/supportTickets%2F42%2Fmy%20file.png?alt=media" yields
        // "supportTickets/42/my file.png". Every percent escape is decoded, and a string without
        // "/o/" is returned unchanged, so a plain path also works.
        return match?.groupValues?.get(1)?.let { android.net.Uri.decode(it) } ?: url
    }
}
