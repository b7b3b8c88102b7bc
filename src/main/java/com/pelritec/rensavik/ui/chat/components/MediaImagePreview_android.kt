/*
 * Android version of the expected MediaImagePreview composable: Coil loads the image from path and
 * shows a circular progress indicator in the loading slot until the image is ready.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.SubcomposeAsyncImage

@Composable
fun MediaImagePreview(
    path: String,
    contentDescription: String?,
    modifier: Modifier,
    contentScale: ContentScale,
) {
    SubcomposeAsyncImage(
        model = path,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        loading = { CircularProgressIndicator() },
    )
}
