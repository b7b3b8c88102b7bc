/*
 * Stand-in for com.google.firebase.storage.FirebaseStorage (firebase-storage is not served here).
 * Objects are files in a folder on this machine and are served over http by StorageServer.
 * Settings (Java system properties):
 *   rensavik.storage.dir    folder holding the objects (default: <java.io.tmpdir>/rensavik-storage)
 *   rensavik.storage.bucket bucket name in download URLs (default: the FirebaseApp's storageBucket,
 *                           else "rensavik.appspot.com")
 *   rensavik.storage.host / rensavik.storage.port  see StorageServer
 */
package com.google.firebase.storage

import com.google.firebase.FirebaseApp
import java.io.File

class FirebaseStorage private constructor() {
    internal val root: File =
        File(System.getProperty("rensavik.storage.dir") ?: File(System.getProperty("java.io.tmpdir"), "rensavik-storage").path)

    internal val bucket: String = System.getProperty("rensavik.storage.bucket")
        ?: runCatching { FirebaseApp.getInstance().options.storageBucket }.getOrNull()
        ?: "rensavik.appspot.com"

    val reference: StorageReference
        get() = StorageReference(this, "")

    companion object {
        private val default by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = default
    }
}
