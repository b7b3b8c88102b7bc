/*
 * Merges each page of older messages into the shared message list, moves the pagination cursor
 * back, and updates whether more history exists. Every emission, empty or not, resets
 * isLoadingMore.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.runtime.MutableState
import com.pelritec.rensavik.data.model.Message
import kotlinx.coroutines.flow.FlowCollector

/**
 * A FlowCollector that handles loading paginated older messages into the allRepositoryMessages list.
 * Deduplication, sorting, and cursor management are all handled here.
 */
class LoadMoreMessagesCollector(
    private val allRepositoryMessages: MutableState<List<Message>>,
    private val oldestMessageTimestamp: MutableState<Long?>,
    private val hasMoreMessages: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>
) : FlowCollector<List<Message>> {
    override suspend fun emit(olderMessages: List<Message>) {
        if (olderMessages.isNotEmpty()) {
            val existingIds = allRepositoryMessages.value.map { it.id }.toSet()
            // Drops messages that are already loaded, so an overlapping page adds no duplicates.
            val newOlderMessages = olderMessages.filter { it.id !in existingIds }
            if (newOlderMessages.isNotEmpty()) {
                // New messages are prepended, then the list is sorted by createdAt ascending; for
                // example, existing [t5,t6] plus new [t3,t4] becomes [t3,t4,t5,t6].
                allRepositoryMessages.value =
                    (newOlderMessages + allRepositoryMessages.value)
                        .distinctBy { msg -> msg.id }
                        .sortedBy { message -> message.createdAt }
                // The cursor comes from the oldest newly added message, not from the whole list.
                oldestMessageTimestamp.value = newOlderMessages.minOfOrNull { msg -> msg.createdAt }
                // A full page (20 items) suggests more history may remain
                hasMoreMessages.value = olderMessages.size >= 20
            } else {
                // A page made only of already known messages is treated as the end of history.
                hasMoreMessages.value = false
            }
        } else {
            hasMoreMessages.value = false
        }
        isLoadingMore.value = false
    }
}
