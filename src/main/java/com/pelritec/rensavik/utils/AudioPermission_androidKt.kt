/*
 * Asks for the microphone permission from a composable and reports the outcome. The first effect
 * restarts on each status change and requests the permission while it is not granted. The second
 * reports the granted flag each time it changes, so an already granted permission is reported as
 * true by both effects.
 */
package com.pelritec.rensavik.utils

import android.Manifest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun RequestAudioPermission(
    onPermissionResult: (Boolean) -> Unit
) {
    val permissionState = rememberPermissionState(permission = Manifest.permission.RECORD_AUDIO)

    LaunchedEffect(permissionState.status) {
        if (permissionState.status.isGranted) {
            onPermissionResult(true)
        } else {
            permissionState.launchPermissionRequest()
        }
    }

    // Report the current result whenever the granted state changes
    LaunchedEffect(permissionState.status.isGranted) {
         // Also runs on first composition, so false is reported before the request resolves.
         onPermissionResult(permissionState.status.isGranted)
    }
}
