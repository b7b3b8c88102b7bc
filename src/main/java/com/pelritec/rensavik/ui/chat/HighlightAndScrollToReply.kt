/*
 * Highlights a reply's target message, animates the list to its index, then clears the highlight
 * after a pause.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Helper – highlights a reply target and scrolls to it.
 */
internal suspend fun highlightAndScrollToReply(
    replyToMessageId: String,
    listState: LazyListState,
    targetIndex: Int,
    highlightedMessageId: MutableState<String?>
) {
    // The highlight is set before scrolling, so the row is already marked when it scrolls into
    // view.
    highlightedMessageId.value = replyToMessageId
    listState.animateScrollToItem(index = targetIndex)
    // Keep the highlight visible for two seconds before clearing it
    delay(2000)
    highlightedMessageId.value = null
}
