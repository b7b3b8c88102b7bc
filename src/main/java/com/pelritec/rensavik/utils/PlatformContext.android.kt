/*
 * Hands common code the Compose LocalContext, typed as Any so shared code needs no Android types.
 */
package com.pelritec.rensavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Android-specific implementation to get the current Android Context.
 * Returns the Android Context as Any.
 */
@Composable
fun rememberPlatformContext(): Any {
    return LocalContext.current
}
