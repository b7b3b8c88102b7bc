/*
 * Requests the Android camera permission from Compose and reports the outcome through the
 * callback, using two effects keyed on the permission status.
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
    )

    // 2. Whenever the permission status changes, report a grant or request the permission
    LaunchedEffect(permissionState.status) {
        // When granted, this reports true; otherwise it shows the system dialog. The dialog's
        // answer changes the status, which restarts this effect.
        if (permissionState.status.isGranted) {
            onPermissionResult(true)
        } else {
            permissionState.launchPermissionRequest()
        }
    }
    // Keyed only on the granted flag, so this runs at first composition and again each time the
    // flag flips, reporting false as well as true.
    LaunchedEffect(permissionState.status.isGranted) {
        onPermissionResult(permissionState.status.isGranted)
    }
}
