/*
 * Android actual that keeps one AndroidAudioRecorder per composition, created from LocalContext
 * and reused across recompositions.
 */
package com.pelritec.rensavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberAudioRecorder(): AudioRecorder {
    val context = LocalContext.current
    return remember { AndroidAudioRecorder(context) }
}
