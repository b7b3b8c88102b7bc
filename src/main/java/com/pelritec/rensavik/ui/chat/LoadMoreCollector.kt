/*
 * Calls loadMoreMessages only on a true emission while no load is running and hasMoreMessages is
 * set, so repeated true values during a load are ignored.
 */
package com.pelritec.rensavik.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val loadMoreMessages: () -> Unit,
    private val isLoadingMore: androidx.compose.runtime.MutableState<Boolean>,
    private val hasMoreMessages: androidx.compose.runtime.MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && !isLoadingMore.value && hasMoreMessages.value) {
            loadMoreMessages()
        }
    }
}
