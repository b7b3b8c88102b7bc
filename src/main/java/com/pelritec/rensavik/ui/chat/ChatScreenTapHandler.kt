/*
 * Clears the selected message whenever a tap lands inside the pointer input scope it is given.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.pelritec.rensavik.data.model.Message

/**
 * Gesture handler for chat screen - any tap deselects the selected message
 */
internal suspend fun clearSelectionOnTap(
    pointerInputScope: PointerInputScope,
    selectedMessage: MutableState<Message?>
) {
    // detectTapGestures keeps handling gestures until its coroutine is cancelled, so this call
    // does not return while the handler is attached.
    pointerInputScope.detectTapGestures(
        onTap = {
            selectedMessage.value = null
        }
    )
}
