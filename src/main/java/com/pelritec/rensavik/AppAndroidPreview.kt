/*
 * Provides a design-time preview that renders the shared App composable.
 */
package com.pelritec.rensavik

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
fun AppAndroidPreview() {
    App()
}
