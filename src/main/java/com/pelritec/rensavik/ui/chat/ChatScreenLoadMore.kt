/*
 * Fetches one older page of up to 20 messages before the stored oldest timestamp and passes it to
 * a collector built from the shared state holders.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.runtime.MutableState
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.repository.ChatRepository
import kotlinx.coroutines.flow.take

suspend fun loadMoreMessages(
    chatRepository: ChatRepository,
    isLoadingMore: MutableState<Boolean>,
    resolvedConversationId: MutableState<String?>,
    oldestMessageTimestamp: MutableState<Long?>,
    allRepositoryMessages: MutableState<List<Message>>,
    hasMoreMessages: MutableState<Boolean>
) {
    // Raised before the fetch; the catch block lowers it again on failure.
    isLoadingMore.value = true
    try {
        val oldestTimestamp = oldestMessageTimestamp.value
        // take(1) turns the ongoing stream into a one-shot page load, and a null conversation id
        // throws at !! into the catch.
        chatRepository.observeMessagesPaginated(
            conversationId = resolvedConversationId.value!!,
            limit = 20,
            lastMessageTimestamp = oldestTimestamp
        ).take(1).collect(LoadMoreMessagesCollector(allRepositoryMessages, oldestMessageTimestamp, hasMoreMessages, isLoadingMore))
    } catch (e: Exception) {
        println("ChatScreen: Error loading more messages: ${e.message}")
        isLoadingMore.value = false
    }
}
