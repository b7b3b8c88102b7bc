/*
 * Gives the host a content URI for a new cache file, lets the host's own capture launchers fill
 * it, and then reports the file path back through a one-shot callback. The host must register
 * launchers with setTakePictureLauncher and setTakeVideoLauncher, and later pass the capture
 * outcome to handlePhotoResult or handleVideoResult. currentCallback and isLaunching are shared by
 * photo and video, so only one capture is handled at a time.
 */
package com.pelritec.rensavik.utils

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

class AndroidCameraLauncher(private val context: Context) : CameraLauncher {
    private var currentCallback: ((String?) -> Unit)? = null
    private var photoUri: Uri? = null
    private var videoUri: Uri? = null
    private var photoFile: File? = null
    private var videoFile: File? = null
    private var takePictureLauncher: ((Uri) -> Unit)? = null
    private var takeVideoLauncher: ((Uri) -> Unit)? = null
    private var isLaunching = false

    fun setTakePictureLauncher(launcher: (Uri) -> Unit) {
        takePictureLauncher = launcher
    }

    fun setTakeVideoLauncher(launcher: (Uri) -> Unit) {
        takeVideoLauncher = launcher
    }

    override fun launchCamera(onResult: (String?) -> Unit) {
        // A new launch is ignored while one is pending. The flag is cleared only by
        // handlePhotoResult or handleVideoResult.
        if (isLaunching) return
        isLaunching = true
        currentCallback = onResult
        
        photoFile = File(context.cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        // The authority "<packageName>.provider" must match a FileProvider declared in the app
        // manifest, or getUriForFile throws.
        photoUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            photoFile!!
        )
        
        takePictureLauncher?.invoke(photoUri!!)
    }

    override fun launchVideoCamera(onResult: (String?) -> Unit) {
        if (isLaunching) return
        isLaunching = true
        currentCallback = onResult
        
        videoFile = File(context.cacheDir, "video_${System.currentTimeMillis()}.mp4")
        videoUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            videoFile!!
        )
        
        takeVideoLauncher?.invoke(videoUri!!)
    }

    fun handlePhotoResult(success: Boolean) {
        isLaunching = false
        if (success) {
            // The callback receives the photo path on success or null on failure. It is then
            // dropped, so a second result invokes nothing.
            currentCallback?.invoke(photoFile?.absolutePath)
        } else {
            currentCallback?.invoke(null)
        }
        currentCallback = null
    }

    fun handleVideoResult(success: Boolean) {
        isLaunching = false
        if (success) {
            currentCallback?.invoke(videoFile?.absolutePath)
        } else {
            currentCallback?.invoke(null)
        }
        currentCallback = null
    }
}
