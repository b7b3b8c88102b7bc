/*
 * Downloads remote media into a `media_cache` folder under the app cache directory and maps URLs
 * to local file paths. `getCachedPath` and `downloadFile` both name files with `getHashForUrl`, so
 * a lookup finds what a download wrote. A shared concurrent map marks URLs in flight, and a second
 * caller for the same URL polls until the first finishes, then reads the cache. Bytes go to a
 * `.tmp` file that is renamed only after the stream ends, so a partial download never appears
 * under the cached name.
 */
package com.pelritec.rensavik.utils

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class AndroidMediaCache(private val context: Context) : MediaCache {

    /**
     * Keys are URLs with a download in progress; the value carries nothing. The entry is removed
     * in `finally`.
     */
    private val downloadingUrls = ConcurrentHashMap<String, Unit>()

    companion object {
        private var instance: AndroidMediaCache? = null

        // Builds the single shared instance from the application context, so it holds no activity.
        // Synchronized, so callers on different threads share one instance and its in-flight map.
        @Synchronized
        fun getInstance(context: Context): AndroidMediaCache {
            if (instance == null) {
                instance = AndroidMediaCache(context.applicationContext)
            }
            return instance!!
        }
    }

    override fun getCachedPath(url: String): String? {
        if (url.isEmpty()) return null
        // Strings not starting with "http" are treated as local paths and returned unchanged.
        if (!url.startsWith("http")) return url

        val fileName = getHashForUrl(url)
        val cacheDir = File(context.cacheDir, "media_cache")
        val file = File(cacheDir, fileName)

        // A zero-length file counts as not cached.
        return if (file.exists() && file.length() > 0) {
            file.absolutePath
        } else {
            null
        }
    }

    override suspend fun downloadFile(url: String, onProgress: ((Float) -> Unit)?): String? = withContext(Dispatchers.IO) {
        if (url.isEmpty()) return@withContext null
        if (!url.startsWith("http")) return@withContext url

        // Another download of the same URL is running: wait for it to finish. Checking and
        // marking the URL is one step, so two callers cannot both start the download.
        if (downloadingUrls.putIfAbsent(url, Unit) != null) {
            var attempts = 0
            // Polls every 200 ms up to 100 times, about 20 seconds at most. It returns null if the
            // other download failed or is still running.
            while (downloadingUrls.containsKey(url) && attempts < 100) {
                delay(200)
                attempts++
            }
            return@withContext getCachedPath(url)
        }

        try {
            val fileName = getHashForUrl(url)
            val cacheDir = File(context.cacheDir, "media_cache")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            val file = File(cacheDir, fileName)
            // This check comes after marking the URL in flight, so an already cached file returns
            // without a network request.
            if (file.exists() && file.length() > 0) {
                return@withContext file.absolutePath
            }

            val connection = URL(url).openConnection()
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.connect()

            val fileLength = connection.contentLength
            val input = connection.getInputStream()
            val tempFile = File(cacheDir, "$fileName.tmp")
            val output = FileOutputStream(tempFile)

            val data = ByteArray(8192)
            var total: Long = 0
            var count: Int

            try {
                while (input.read(data).also { count = it } != -1) {
                    output.write(data, 0, count)
                    total += count

                    // `contentLength` is -1 when the length is unknown, and then no progress is
                    // reported. For example, 4096 of 16384 bytes gives 0.25.
                    if (fileLength > 0 && onProgress != null) {
                        val progress = total.toFloat() / fileLength
                        // Progress callback runs on the main dispatcher
                        withContext(Dispatchers.Main) {
                             onProgress(progress)
                        }
                    }
                }
            } finally {
                // Closed on every exit, also when a read fails midway.
                output.close()
                input.close()
            }

            // If the rename fails, null is returned and the `.tmp` file stays.
            if (tempFile.renameTo(file)) {
                file.absolutePath
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            // Runs on every exit, including the early return for a cached file, so waiting callers
            // stop polling.
            downloadingUrls.remove(url)
        }
    }

    private fun getHashForUrl(url: String): String {
        var cleanUrl = url
        if (cleanUrl.contains("?")) {
            cleanUrl = cleanUrl.substringBefore("?")
        }
        val extension = cleanUrl.substringAfterLast('.', "")
        val hash = url.hashCode().toString()
        return if (extension.isNotEmpty() && extension.length < 5) {
            "$hash.${extension.lowercase()}"
        } else {
            hash
        }
    }
}
