/*
 * Android actual that supplies one AndroidAudioPlayer per composition, built from the current
 * Context and kept across recompositions.
 */
package com.pelritec.rensavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberAudioPlayer(): AudioPlayer {
    val context = LocalContext.current
    return remember { AndroidAudioPlayer(context) }
}
