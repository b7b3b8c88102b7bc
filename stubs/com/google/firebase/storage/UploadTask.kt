/*
 * Stand-in for com.google.firebase.storage.UploadTask (firebase-storage is not served here): a real
 * play-services Task that copies a local file into the storage folder on a background thread,
 * reporting progress on the Android main thread to listeners from addOnProgressListener (a listener
 * added late first gets the latest progress). Its result's storage is the uploaded reference.
 */
package com.google.firebase.storage

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Copies the source file into the storage folder on a shared daemon thread pool as soon as it is
 * built, writing a ".part" file and then renaming it, and hands every Task method to an inner
 * TaskCompletionSource; unlike Firebase's UploadTask it has no pause, resume or cancel, and
 * progress listeners are plain Kotlin functions, not OnProgressListener.
 */
class UploadTask internal constructor(private val reference: StorageReference, source: File) : Task<UploadTask.TaskSnapshot>() {

    /**
     * Holds only the reference and byte counts, unlike Firebase's TaskSnapshot, which also gives
     * the uploaded metadata and the upload session URI.
     */
    class TaskSnapshot internal constructor(
        val storage: StorageReference,
        val bytesTransferred: Long,
        val totalByteCount: Long
    )

    private val completion = TaskCompletionSource<TaskSnapshot>()
    private val task: Task<TaskSnapshot> = completion.task
    private val progressListeners = CopyOnWriteArrayList<(TaskSnapshot) -> Unit>()

    @Volatile
    private var latest: TaskSnapshot? = null

    init {
        uploads.execute {
            try {
                val total = source.length()
                val target = reference.file
                target.parentFile?.mkdirs()
                val partial = File(target.path + ".part")
                source.inputStream().use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var sent = 0L
                        progress(TaskSnapshot(reference, 0, total))
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            sent += count
                            progress(TaskSnapshot(reference, sent, total))
                        }
                    }
                }
                if (!partial.renameTo(target)) {
                    partial.copyTo(target, overwrite = true)
                    partial.delete()
                }
                completion.setResult(TaskSnapshot(reference, total, total))
            } catch (e: Exception) {
                completion.setException(e)
            }
        }
    }

    private fun progress(snapshot: TaskSnapshot) {
        latest = snapshot
        progressListeners.forEach { post(it, snapshot) }
    }

    private fun post(listener: (TaskSnapshot) -> Unit, snapshot: TaskSnapshot) {
        Handler(Looper.getMainLooper()).post { listener(snapshot) }
    }

    fun addOnProgressListener(listener: (TaskSnapshot) -> Unit): UploadTask {
        progressListeners.add(listener)
        latest?.let { post(listener, it) }
        return this
    }

    override fun isComplete(): Boolean = task.isComplete
    override fun isSuccessful(): Boolean = task.isSuccessful
    override fun isCanceled(): Boolean = task.isCanceled
    override fun getResult(): TaskSnapshot = task.result
    override fun <X : Throwable> getResult(exceptionType: Class<X>): TaskSnapshot = task.getResult(exceptionType)
    override fun getException(): Exception? = task.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        task.addOnSuccessListener(listener)
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        task.addOnSuccessListener(activity, listener)
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        task.addOnSuccessListener(executor, listener)
    override fun addOnFailureListener(listener: OnFailureListener): Task<TaskSnapshot> =
        task.addOnFailureListener(listener)
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): Task<TaskSnapshot> =
        task.addOnFailureListener(activity, listener)
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<TaskSnapshot> =
        task.addOnFailureListener(executor, listener)
    override fun addOnCompleteListener(listener: OnCompleteListener<TaskSnapshot>): Task<TaskSnapshot> =
        task.addOnCompleteListener(listener)
    override fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<TaskSnapshot>): Task<TaskSnapshot> =
        task.addOnCompleteListener(activity, listener)
    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TaskSnapshot>): Task<TaskSnapshot> =
        task.addOnCompleteListener(executor, listener)

    private companion object {
        val uploads: Executor = Executors.newCachedThreadPool { Thread(it, "storage-upload").apply { isDaemon = true } }
    }
}
