/*
 * Animates a message bubble's horizontal offset back to zero and suspends until it finishes.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun resetOffset(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f)
}
