/*
 * Gives composables the Android media cache for the current Context.
 */
package com.pelritec.rensavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Helper to get the AndroidMediaCache instance with the current Compose Context.
 */
@Composable
fun rememberMediaCache(): MediaCache {
    val context = LocalContext.current
    // It is fetched again only when the context changes across recompositions.
    return remember(context) {
        AndroidMediaCache.getInstance(context)
    }
}
