/*
 * Exposes a call minimize callback through a Compose composition local.
 */
package com.pelritec.rensavik.data.model

import androidx.compose.runtime.staticCompositionLocalOf
import com.pelritec.rensavik.calls.CallManager

/**
 * Defaults to a no-op unless an ancestor provides a handler.
 */
val LocalOnMinimize = staticCompositionLocalOf<(CallSession, CallManager) -> Unit> { { _, _ -> } }
