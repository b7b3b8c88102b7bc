/*
 * Shows a short snackbar with a Close action telling the user that calling is not available yet,
 * suspending until it is dismissed or times out.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/**
 * Show snackbar saying the call feature is coming soon
 */
internal suspend fun showCallComingSoonSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "Call feature coming soon",
        actionLabel = "Close",
        duration = SnackbarDuration.Short
    )
}
