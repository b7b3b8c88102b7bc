/*
 * Shows a short snackbar with a Close action and suspends until it is dismissed or the action is
 * tapped.
 */
package com.pelritec.rensavik.ui.chat

/**
 * Shows a short snackbar saying that stickers are not available yet
 */
internal suspend fun showStickerComingSoon(snackbarHostState: androidx.compose.material3.SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "Sticker feature coming soon",
        actionLabel = "Close",
        duration = androidx.compose.material3.SnackbarDuration.Short
    )
}
