/*
 * The Android PlatformFilePicker behind rememberFilePicker. It launches the visual-media picker
 * (images and videos) or the document picker, copies the picked content into the app cache under
 * its display name, registers the copy's MIME type and name in FileTypeRegistry, and hands the
 * copy's path to the waiting callback. A cancelled pick or a failed copy hands back null.
 */
package com.pelritec.rensavik.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AndroidFilePicker(
    private val context: Context,
    private val imageLauncher: ActivityResultLauncher<PickVisualMediaRequest>,
    private val documentLauncher: ActivityResultLauncher<Array<String>>,
    private val scope: CoroutineScope
) : PlatformFilePicker {
    // The callback of the pick in progress; a result is delivered to it once and then dropped.
    private var currentCallback: ((String?) -> Unit)? = null

    override fun launchImagePicker(onResult: (String?) -> Unit) {
        currentCallback = onResult
        imageLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    }

    override fun launchDocumentPicker(onResult: (String?) -> Unit) {
        currentCallback = onResult
        documentLauncher.launch(arrayOf("*/*"))
    }

    fun handleImageResult(uri: Uri?) = handleResult(uri)

    fun handleDocResult(uri: Uri?) = handleResult(uri)

    private fun handleResult(uri: Uri?) {
        val callback = currentCallback ?: return
        currentCallback = null
        if (uri == null) {
            callback(null)
            return
        }
        // The copy runs off the main thread; the callback is called back on the scope's thread.
        scope.launch {
            callback(withContext(Dispatchers.IO) { copyToCache(uri) })
        }
    }

    private fun copyToCache(uri: Uri): String? = try {
        val resolver = context.contentResolver
        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        val fileName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: uri.lastPathSegment?.substringAfterLast('/')
            ?: "file"
        // The time prefix keeps two picks of the same name apart; the name keeps its extension.
        val file = File(context.cacheDir, "picked_${System.currentTimeMillis()}_$fileName")
        resolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
        if (file.exists()) {
            FileTypeRegistry.register(file.absolutePath, mimeType, fileName)
            file.absolutePath
        } else {
            null
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
