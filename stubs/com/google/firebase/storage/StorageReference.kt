/*
 * Stand-in for com.google.firebase.storage.StorageReference (firebase-storage is not served here):
 * a path in the storage folder. putFile copies a local file there (in the background, with
 * progress); downloadUrl is the object's http URL on this machine's StorageServer,
 * http://HOST:PORT/v0/b/BUCKET/o/<path with "/" as %2F>?alt=media; getFile copies the object to a
 * local file; delete removes it. The Tasks fail when the object does not exist.
 */
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.net.URLEncoder

class StorageReference internal constructor(
    internal val storage: FirebaseStorage,
    internal val path: String
) {
    internal val file: File
        get() = File(storage.root, path)

    fun child(pathString: String): StorageReference =
        StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putFile(uri: Uri): UploadTask = UploadTask(this, File(uri.path!!))

    val downloadUrl: Task<Uri>
        get() = ifExists {
            val encoded = path.split('/').joinToString("%2F") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
            Uri.parse("${StorageServer.baseUrl(storage)}/v0/b/${storage.bucket}/o/$encoded?alt=media")
        }

    fun getFile(destinationFile: File): Task<Void> = ifExists<Void> {
        destinationFile.parentFile?.mkdirs()
        file.copyTo(destinationFile, overwrite = true)
        null
    }

    fun delete(): Task<Void> = ifExists<Void> {
        file.delete()
        null
    }

    private fun <T> ifExists(action: () -> T?): Task<T> = try {
        if (!file.isFile) throw FileNotFoundException("Object does not exist at location: $path")
        Tasks.forResult<T>(action())
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
