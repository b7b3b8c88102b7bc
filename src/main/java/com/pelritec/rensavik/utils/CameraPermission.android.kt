/*
 * Requests the Android camera permission from Compose and reports the outcome through the
 * callback once: a grant through the effect keyed on the granted flag, a denial through the
 * permission request's own result.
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
fun RequestCameraPermission(onPermissionResult: (Boolean) -> Unit) {

    // 1. Create a state holder for the "CAMERA" permission
    val permissionState = rememberPermissionState(
        Manifest.permission.CAMERA
    ) { granted ->
        // The dialog's answer: a denial is reported here, a grant by the effect below.
        if (!granted) onPermissionResult(false)
    }

    // 2. Request the permission once, when it is not granted yet
    LaunchedEffect(Unit) {
        // Keyed on Unit, so a denial, which changes the status, does not show the dialog again.
        if (!permissionState.status.isGranted) {
            permissionState.launchPermissionRequest()
        }
    }
    // Keyed only on the granted flag, so this runs at first composition and again when the
    // dialog grants the permission, reporting true once.
    LaunchedEffect(permissionState.status.isGranted) {
        if (permissionState.status.isGranted) onPermissionResult(true)
    }
}
