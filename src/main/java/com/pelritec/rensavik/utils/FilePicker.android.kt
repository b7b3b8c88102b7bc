/*
 * Builds a Compose-remembered Android file picker backed by two activity-result launchers: a
 * visual-media picker and a document picker. Each launcher's callback forwards the returned Uri,
 * or null if cancelled, to the picker held in a local variable.
 */
package com.pelritec.rensavik.utils

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberFilePicker(): PlatformFilePicker {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Set after the launchers are created; results are ignored until then
    var androidFilePicker: AndroidFilePicker? = null

    // Media picker
    val imageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri -> androidFilePicker?.handleImageResult(uri) }

    // Document picker
    val allFilesLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri -> androidFilePicker?.handleDocResult(uri) }

    // The picker is recreated only if the context, either launcher or the coroutine scope changes
    // identity, so it persists across recompositions.
    androidFilePicker = remember(context, imageLauncher, allFilesLauncher, scope) {
        AndroidFilePicker(context, imageLauncher, allFilesLauncher, scope)
    }


    return androidFilePicker
}
