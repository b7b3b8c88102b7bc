/*
 * Saves the chosen language through SdkInitializer, then hides the dialog; the dialog stays open
 * until the save call returns.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.runtime.MutableState
import com.pelritec.rensavik.SdkInitializer

/**
 * Helper – saves the user's language preference then closes the dialog.
 */
internal suspend fun saveLanguageAndCloseDialog(
    lang: String,
    showLanguageDialog: MutableState<Boolean>
) {
    SdkInitializer.updateLanguagePreference(lang)
    showLanguageDialog.value = false
}
