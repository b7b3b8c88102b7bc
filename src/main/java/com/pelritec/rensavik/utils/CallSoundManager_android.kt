/*
 * Provides an AndroidCallSoundManager remembered per Context, so a new one is built only when the
 * Context changes.
 */
package com.pelritec.rensavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberCallSoundManager(): CallSoundManager {
    val context = LocalContext.current
    return remember(context) {
        AndroidCallSoundManager(context)
    }
}
