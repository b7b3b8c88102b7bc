/*
 * Maps the shared back-press hook onto Compose's BackHandler, always enabled while composed.
 */
package com.pelritec.rensavik.utils

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
fun BackPressHandler(onBackPressed: () -> Unit) {
    BackHandler(onBack = onBackPressed)
}
