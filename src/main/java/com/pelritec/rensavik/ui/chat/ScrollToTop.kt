/*
 * Animates a lazy list back to index 0, its first item.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.foundation.lazy.LazyListState

/**
 * Helper – scrolls the list to its first item.
 */
internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(index = 0)
}
