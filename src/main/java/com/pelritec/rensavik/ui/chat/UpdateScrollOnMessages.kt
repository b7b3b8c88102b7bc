/*
 * Scrolls the lazy list to index 0 when the message list grows, and previousMessageCount keeps the
 * last size seen between calls.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.runtime.MutableState
import com.pelritec.rensavik.data.model.Message
import kotlinx.coroutines.launch

internal fun updateScrollOnMessages(
    messages: List<Message>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    previousMessageCount: MutableState<Int>,
    listState: androidx.compose.foundation.lazy.LazyListState
) {
    // Scroll to show new messages at the top (index 0)
    if (messages.isNotEmpty() && messages.size > previousMessageCount.value) {
        coroutineScope.launch {
            // Scroll to top to show new messages (index 0)
            try {
                // If the animated scroll throws, the catch jumps to index 0 without animation.
                listState.animateScrollToItem(0)
            } catch (e: Exception) {
                listState.scrollToItem(0)
            }
        }
        // The count is updated right away instead of after the scroll, so a repeat call with the
        // same list does not launch another scroll.
        previousMessageCount.value = messages.size
    } else if (messages.isNotEmpty() && previousMessageCount.value == 0) {
        previousMessageCount.value = messages.size
    }
}
