/*
 * Sets the horizontal offset Animatable to the given value at once, with no animation, and cancels
 * any animation already running.
 */
package com.pelritec.rensavik.ui.chat.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun snapToOffset(offsetX: Animatable<Float, AnimationVector1D>, constrainedOffset: Float) {
    offsetX.snapTo(constrainedOffset)
}
