package com.pelritec.rensavik.ui.chat

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/**
 * Show "Video share coming soon" snackbar.
 */
internal suspend fun showVideoShareComingSoon(snackbarHostState: SnackbarHostState) {
            // Video share feature coming soon
            snackbarHostState.showSnackbar(
                message = "Video share feature coming soon",
                actionLabel = "Close",
                duration = SnackbarDuration.Short
            )
}
