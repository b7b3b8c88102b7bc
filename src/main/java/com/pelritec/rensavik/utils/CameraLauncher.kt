/*
 * Callback-based contract for taking a photo or video; results arrive as nullable strings.
 */
package com.pelritec.rensavik.utils

interface CameraLauncher {
    fun launchCamera(onResult: (String?) -> Unit)
    fun launchVideoCamera(onResult: (String?) -> Unit)
}
