/*
 * Wraps the default Firebase Storage instance so files can be uploaded, downloaded, deleted and
 * resolved to download URLs by a bucket-relative path, suspending until each Firebase Task
 * finishes. Each method derives a child reference from the one shared root, and failures surface
 * as exceptions from await.
 */
package com.pelritec.rensavik.data.firebase

import android.net.Uri
import com.google.firebase.storage.StorageReference
import java.io.File
import kotlinx.coroutines.tasks.await

/**
 * Firebase Storage wrapper for uploading, downloading and deleting files
 */
class FirebaseStorage {
    
    internal val storage: com.google.firebase.storage.FirebaseStorage =
        com.google.firebase.storage.FirebaseStorage.getInstance()
    
    suspend fun uploadFile(localPath: String, remotePath: String): String {
        val file = File(localPath)
        val ref = storage.reference.child(remotePath)
        // The URL is requested only after the upload completes, using the reference from the
        // finished snapshot.
        val uploadTask = ref.putFile(Uri.fromFile(file)).await()
        return uploadTask.storage.downloadUrl.await().toString()
    }
    
    suspend fun downloadFile(remotePath: String, localPath: String) {
        val ref = storage.reference.child(remotePath)
        val localFile = File(localPath)
        ref.getFile(localFile).await()
    }
    
    suspend fun deleteFile(remotePath: String) {
        val ref = storage.reference.child(remotePath)
        ref.delete().await()
    }
    
    suspend fun getDownloadUrl(remotePath: String): String {
        val ref = storage.reference.child(remotePath)
        return ref.downloadUrl.await().toString()
    }
    
    fun getReference(): StorageReference = storage.reference
}
