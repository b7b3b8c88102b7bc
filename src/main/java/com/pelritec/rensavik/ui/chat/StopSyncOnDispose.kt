/*
 * Returned from a DisposableEffect so that leaving composition stops all syncing in
 * SdkInitializer's shared message sync service.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.pelritec.rensavik.SdkInitializer

/**
 * DisposableEffect result that stops all message sync when the composable is disposed.
 */
class StopSyncOnDispose : DisposableEffectResult {
    override fun dispose() {
        SdkInitializer.messageSyncService.stopAllSync()
    }
}
