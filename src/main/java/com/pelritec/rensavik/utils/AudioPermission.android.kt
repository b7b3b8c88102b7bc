/*
 * Asks for the microphone permission from a composable and reports the outcome once. The first
 * effect requests the permission once while it is not granted. The second reports true when the
 * granted flag is or becomes true, and the request's own result reports a denial.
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
    val permissionState = rememberPermissionState(permission = Manifest.permission.RECORD_AUDIO) { granted ->
        if (!granted) onPermissionResult(false)
    }

    // Keyed on Unit, so a denial does not restart it and ask again
    LaunchedEffect(Unit) {
        if (!permissionState.status.isGranted) {
            permissionState.launchPermissionRequest()
        }
    }

    // Report a grant whenever the granted state is or becomes true
    LaunchedEffect(permissionState.status.isGranted) {
         // Also runs on first composition, where a permission not yet granted reports nothing.
         if (permissionState.status.isGranted) onPermissionResult(true)
    }
}
