/*
 * Uploads a recorded voice file and sends it as a chat message, creating a support ticket first
 * when the chat has none. The caller adds the message to pendingMessages and supplies its progress
 * key; this function then writes UploadProgress entries under the message id. It also writes the
 * resolved ticket, conversation and creation flag back into the shared MutableState holders.
 * Ticket creation runs before the upload because the upload is filed under the ticket id. Sending
 * and the status update happen only after the upload returns a download URL.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelritec.rensavik.data.ConversationState
import com.pelritec.rensavik.data.model.Conversation
import com.pelritec.rensavik.data.model.ConversationStatus
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.TicketPriority
import com.pelritec.rensavik.data.model.UploadProgress
import com.pelritec.rensavik.data.repository.ChatRepository
import com.pelritec.rensavik.data.repository.ConversationRepository
import com.pelritec.rensavik.data.repository.StorageRepository
import com.pelritec.rensavik.data.repository.TicketRepository
import kotlinx.coroutines.delay

/**
 * Send voice message - upload voice file and send message
 */
internal suspend fun sendVoiceMessage(
    tktId: String,
    convId: String,
    isNewTicket: Boolean,
    ticketRepository: TicketRepository,
    pendingMessages: SnapshotStateList<Message>,
    voiceMessage: Message,
    uploadProgressMap: SnapshotStateMap<String, UploadProgress>,
    snackbarHostState: SnackbarHostState,
    storageRepository: StorageRepository,
    filePath: String,
    isCreatingTicket: MutableState<Boolean>,
    resolvedTicketId: MutableState<String?>,
    conversation: MutableState<Conversation?>,
    resolvedConversationId: MutableState<String?>,
    chatRepository: ChatRepository,
    conversationRepository: ConversationRepository
) {
    // Local copies start as the caller's ids and are replaced only in the new-ticket branch, so
    // the upload, message and send all use the same ids.
    var currentTicketId = tktId
    var currentConversationId = convId

    // If this is a new ticket, create it first
    if (isNewTicket) {
        // The shared flag keeps two overlapping calls from both creating a ticket; a second call
        // during creation returns at once and does nothing.
        if (isCreatingTicket.value) return
        isCreatingTicket.value = true

        val ticketResult = ticketRepository.createTicket(
            category = "General Support",
            subCategory = null,
            description = "Voice Message",
            priority = TicketPriority.NORMAL,
            attachments = emptyList()
        )

        // On failure the creation flag is reset and the message and its progress entry are
        // removed, so nothing pending is left. Then a long snackbar shows the exception message,
        // or "null" if the exception has none.
        if (ticketResult.isFailure) {
            isCreatingTicket.value = false
            pendingMessages.remove(voiceMessage)
            uploadProgressMap.remove(voiceMessage.id)
            snackbarHostState.showSnackbar(
                message = "Failed to create ticket: ${ticketResult.exceptionOrNull()?.message}",
                duration = SnackbarDuration.Long
            )
            return
        }

        // getOrThrow returns the id here because the failure case already returned.
        val createdTicketId = ticketResult.getOrThrow()
        resolvedTicketId.value = createdTicketId
        currentTicketId = createdTicketId
        ConversationState.setTicketId(createdTicketId)

        // Get primary conversation
        val conversationResult = ticketRepository.getPrimaryConversation(createdTicketId)
        // If this lookup fails, conversation is left unchanged and the caller's convId stays in
        // use.
        if (conversationResult.isSuccess) {
            val fetchedConversation = conversationResult.getOrThrow()
            conversation.value = fetchedConversation
            // An already resolved conversation id takes priority over the fetched conversation's
            // id.
            if (resolvedConversationId.value == null) {
                currentConversationId = fetchedConversation?.id ?: currentConversationId
            }
        }

        // The flag is cleared only after the conversation lookup, so the guard above covers the
        // whole creation step.
        isCreatingTicket.value = false
    }

    // Upload the voice file
    val fileName = filePath.substringAfterLast('/')

    // The file name is the text after the last slash, so "/a/b/voice.m4a" gives "voice.m4a", and a
    // path with no slash is used whole. Each progress callback replaces the map entry for this
    // message with isUploading true.
    val uploadResult = storageRepository.uploadFile(
        localPath = filePath,
        ticketId = currentTicketId,
        fileName = fileName,
        onProgress = { bytesTransferred, totalBytes ->
            // Update upload progress
            uploadProgressMap[voiceMessage.id] = UploadProgress(
                messageId = voiceMessage.id,
                bytesTransferred = bytesTransferred,
                totalBytes = totalBytes,
                isUploading = true
            )
        }
    )

    // Handle upload result
    if (uploadResult.isSuccess) {
        // The completion entry copies totalBytes from the last progress report into both fields,
        // or uses 0 for both if no report arrived. The message copy assumes at least one
        // attachment, because first() throws on an empty list.
        val downloadUrl = uploadResult.getOrThrow()

        // Mark upload as complete
        uploadProgressMap[voiceMessage.id] = UploadProgress(
            messageId = voiceMessage.id,
            bytesTransferred = uploadProgressMap[voiceMessage.id]?.totalBytes ?: 0L,
            totalBytes = uploadProgressMap[voiceMessage.id]?.totalBytes ?: 0L,
            isUploading = false
        )

        // Update message with the download URL
        val updatedVoiceMessage = voiceMessage.copy(
            ticketId = currentTicketId,
            conversationId = currentConversationId,
            attachments = listOf(voiceMessage.attachments.first().copy(url = downloadUrl))
        )

        // Send the message
        chatRepository.sendMessage(currentConversationId, updatedVoiceMessage)

        // Update conversation status to Active
        conversation.value?.let { conv ->
            if (conv.status != ConversationStatus.ACTIVE) {
                // The status is changed only when a conversation is known and is not already
                // ACTIVE.
                conversationRepository.updateConversationStatus(
                    conv.id,
                    ConversationStatus.ACTIVE
                )
            }
        }

        // Clear upload progress after a delay
        delay(500)
        // After the 500 ms delay, the finished entry, isUploading false, stays visible before it
        // is removed. On failure the entry is kept with its error instead.
        uploadProgressMap.remove(voiceMessage.id)
    } else {
        // Mark upload as failed
        uploadProgressMap[voiceMessage.id] = UploadProgress(
            messageId = voiceMessage.id,
            isUploading = false,
            error = uploadResult.exceptionOrNull()?.message
        )

        // Show error
        snackbarHostState.showSnackbar(
            message = "Failed to upload voice: ${uploadResult.exceptionOrNull()?.message}",
            actionLabel = "Close",
            duration = SnackbarDuration.Short
        )
    }
}
