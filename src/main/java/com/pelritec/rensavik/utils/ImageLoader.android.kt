/*
 * Builds a Coil image loader with a memory cache and a disk cache under the app cache directory.
 * getImageLoader only delegates here, so every call yields a separate loader.
 */
package com.pelritec.rensavik.utils

import android.content.Context
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.request.crossfade
import okio.Path.Companion.toOkioPath

/**
 * Creates a Coil ImageLoader with disk and memory caching for Android.
 *
 * Features:
 * - Memory cache: 25% of available memory
 * - Disk cache: 50 MB max
 */
fun createImageLoader(context: Context): ImageLoader {
    return ImageLoader.Builder(context)
        .memoryCache {
            // The cap is a quarter of the memory Coil computes as available to the app.
            MemoryCache.Builder()
                .maxSizePercent(context, percent = 0.25)
                .build()
        }
        .diskCache {
            DiskCache.Builder()
                .directory(context.cacheDir.resolve("image_cache").toOkioPath())
                .maxSizeBytes(50L * 1024 * 1024) // 50 MB
                .build()
        }
        .crossfade(true)
        .build()
}

/**
 * Returns a newly configured ImageLoader.
 */
fun getImageLoader(context: Context): ImageLoader = createImageLoader(context)
