/*
 * Sets the status and navigation bar icon tint from Compose. A remembered callback, run by
 * SideEffect after each committed composition, finds the host Activity window and sets both
 * light-appearance flags to the same value.
 */
package com.pelritec.rensavik.utils

import android.app.Activity
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Internal function to update system bar appearance on Android.
 */
private fun setSystemBarAppearanceInternal(window: Window, useDarkIcons: Boolean) {
    WindowCompat.getInsetsController(window, window.decorView).apply {
        // Set both status bar and navigation bar icons
        isAppearanceLightStatusBars = useDarkIcons
        isAppearanceLightNavigationBars = useDarkIcons
    }
}

/**
 * Sets the system bar icon tint to dark or light.
 * 
 * @param useDarkIcons If true, system bar icons will be dark (for light backgrounds)
 */
@Composable
fun SetSystemBarAppearance(useDarkIcons: Boolean) {
    val view = LocalView.current
    // Keying on view and useDarkIcons keeps one callback until either changes. If the view's
    // context is not an Activity, nothing is applied.
    val callback: () -> Unit = remember(view, useDarkIcons) {
        {
            (view.context as? Activity)?.window?.let { window ->
                setSystemBarAppearanceInternal(window, useDarkIcons)
            }
        }
    }
    SideEffect(callback)
}
