/*
 * Maps each emitted message list onto chat screen state. While isInitialLoading is true, the first
 * emission seeds the newest 20 messages; later emissions merge unseen ids and refresh kept ones.
 * Both paths then drop pending messages that now appear in the feed, and raise the scroll flag.
 */
package com.pelritec.rensavik.ui.chat

import com.pelritec.rensavik.data.model.Message

import kotlinx.coroutines.flow.FlowCollector

internal class MessagesCollector(
    private val pendingMessages: androidx.compose.runtime.snapshots.SnapshotStateList<Message>,
    private val isInitialLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val allRepositoryMessages: androidx.compose.runtime.MutableState<List<Message>>,
    private val oldestMessageTimestamp: androidx.compose.runtime.MutableState<Long?>,
    private val hasMoreMessages: androidx.compose.runtime.MutableState<Boolean>,
    private val hasScrolledToBottom: androidx.compose.runtime.MutableState<Boolean>
) : FlowCollector<List<Message>> {
    override suspend fun emit(allMessages: List<Message>) {
        // Initial: Only take the newest 20
        if (isInitialLoading.value) {
            // With 25 feed messages, the last 20 are kept and hasMoreMessages becomes true because
            // 25 > 20.
            val initialMessages = allMessages.takeLast(20)
            allRepositoryMessages.value = initialMessages
            isInitialLoading.value = false
            if (initialMessages.isNotEmpty()) {
                oldestMessageTimestamp.value = initialMessages.firstOrNull()?.createdAt
            }
            hasMoreMessages.value = allMessages.size > 20
        } else {
            // Live update: Only pick new ones.
            // No page size limit for new messages.
            val currentIds = allRepositoryMessages.value.map { it.id }.toSet()
            // Only ids absent from the kept list and not older than the paging cursor are appended
            // (older history comes through load-more), and the merge is re-sorted by createdAt.
            val newMessages = allMessages.filter {
                !currentIds.contains(it.id) && it.createdAt >= (oldestMessageTimestamp.value ?: 0L)
            }
            
            if (newMessages.isNotEmpty()) {
                allRepositoryMessages.value = (allRepositoryMessages.value + newMessages)
                    .distinctBy { it.id }
                    .sortedBy { it.createdAt }
            }
            
            // Also replace existing ones with their latest versions from the feed
            val liveMap = allMessages.associateBy { it.id }
            // This also runs when nothing was new, so kept messages take their latest feed version
            // and messages missing from the feed stay unchanged.
            allRepositoryMessages.value = allRepositoryMessages.value.map { 
                liveMap[it.id] ?: it 
            }
            // With a feed of 30 and 22 kept, this stays true.
            hasMoreMessages.value = allMessages.size > allRepositoryMessages.value.size
        }
        
        // Cleanup pending messages when they appear in the repository feed (by ID or Content match)
        val repoIds = allMessages.map { it.id }.toSet()
        val repoContents = allMessages.map { it.message.trim() }.toSet()
        
        val toRemove = pendingMessages.filter { 
            // A matching trimmed text removes a pending message even when the feed copy has a
            // different id.
            repoIds.contains(it.id) || repoContents.contains(it.message.trim())
        }
        
        if (toRemove.isNotEmpty()) {
            pendingMessages.removeAll { 
                repoIds.contains(it.id) || repoContents.contains(it.message.trim())
            }
        }
        
        // The flag is only ever set to true here, so an empty emission leaves it unchanged.
        if (allMessages.isNotEmpty() && !hasScrolledToBottom.value) {
            hasScrolledToBottom.value = true
        }
    }
}
