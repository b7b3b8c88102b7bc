/*
 * Wires a remembered AndroidCameraLauncher to Activity Result capture contracts: it receives
 * launch functions that take a target Uri, and the registered callbacks feed success flags back
 * into it.
 */
package com.pelritec.rensavik.utils

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberCameraLauncher(): CameraLauncher {
    val context = LocalContext.current
    val cameraLauncher = remember { AndroidCameraLauncher(context) }

    // The contract reports only a Boolean, so the target Uri is not available in this callback.
    val takePictureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        cameraLauncher.handlePhotoResult(success)
    }

    val takeVideoLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CaptureVideo()
    ) { success ->
        cameraLauncher.handleVideoResult(success)
    }

    // Set the launcher functions - use remember to cache these functions
    val takePictureFunction = remember(takePictureLauncher) {
        { uri: Uri -> takePictureLauncher.launch(uri) }
    }
    // This runs on every recomposition, and the keyed remember hands over the same lambda unless
    // the launcher changes.
    cameraLauncher.setTakePictureLauncher(takePictureFunction)

    val takeVideoFunction = remember(takeVideoLauncher) {
        { uri: Uri -> takeVideoLauncher.launch(uri) }
    }
    cameraLauncher.setTakeVideoLauncher(takeVideoFunction)

    return cameraLauncher
}
