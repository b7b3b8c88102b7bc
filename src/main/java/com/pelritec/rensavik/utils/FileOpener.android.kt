/*
 * Gives composables an Android file opener tied to the current Context, rebuilt only when that
 * Context changes.
 */
package com.pelritec.rensavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberFileOpener(): PlatformFileOpener {
    val context = LocalContext.current
    return remember(context) { AndroidFileOpener(context) }
}
