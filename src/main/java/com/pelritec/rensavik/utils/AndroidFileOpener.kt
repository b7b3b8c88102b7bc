/*
 * Opens a local file or a URL in an external app through a system chooser. For paths starting with
 * "http" it first asks AndroidMediaCache for a cached local copy. Local files are exposed through
 * the app's FileProvider with read permission granted, while uncached URLs are passed as they are.
 * The MIME type is guessed from the extension, any failure falls back to a plain ACTION_VIEW of
 * the original path, and errors are printed rather than thrown.
 */
package com.pelritec.rensavik.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

class AndroidFileOpener(private val context: Context) : PlatformFileOpener {
    override fun openFile(path: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // Lets the receiving app read the content URI that FileProvider produces below.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            
            // resolve cached path if it's a URL
            val cachedPath = if (path.startsWith("http")) {
                // Only paths beginning with "http" are looked up in the cache, and a null result
                // means there is no cached copy.
                AndroidMediaCache.getInstance(context).getCachedPath(path)
            } else {
                null
            }
            
            // Use cached path if available, otherwise original path
            val effectivePath = cachedPath ?: path
            
            val mimeType = getMimeType(effectivePath)
            
            if (effectivePath.startsWith("http") || effectivePath.startsWith("https")) {
                // Direct URL (no cached copy)
                intent.setDataAndType(Uri.parse(effectivePath), mimeType)
            } else {
                // Local file (either cached or valid file path)
                // Remove file:// prefix if present
                val pathToFile = if (effectivePath.startsWith("file://")) {
                    effectivePath.removePrefix("file://")
                } else {
                    effectivePath
                }
                
                val file = File(pathToFile)
                if (!file.exists()) {
                    println("FileOpener: File does not exist at $pathToFile")
                    // Retry with the original path if the cached file is missing
                    if (cachedPath != null) {
                         openFile(path)
                    }
                    return
                }
                
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.provider",
                    file
                )
                intent.setDataAndType(uri, mimeType)
            }
            
            val chooser = Intent.createChooser(intent, "Open with")
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as
            // the application context.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
            
        } catch (e: Exception) {
            e.printStackTrace()
            println("FileOpener Error: ${e.message}")
             // Fallback to ACTION_VIEW with plain URI if FileProvider fails or no app found
             try {
                val viewIntent = Intent(Intent.ACTION_VIEW)
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                viewIntent.data = Uri.parse(path)
                context.startActivity(viewIntent)
             } catch (e2: Exception) {
                 println("FileOpener Fallback Error: ${e2.message}")
             }
        }
    }
    
    private fun getMimeType(url: String): String {
        var type: String? = null
        try {
            // Handle URL with query params or just filename/path
            val path = if (url.contains("?")) url.substringBefore("?") else url
            val extension = path.substringAfterLast('.', "")
            
            if (extension.isNotEmpty()) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        return type ?: "*/*"
    }
}
