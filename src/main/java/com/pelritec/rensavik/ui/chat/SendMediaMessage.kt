/*
 * Sends a chat message carrying one file attachment, and first creates a support ticket when the
 * chat has none yet. When isNewTicket is set, it creates the ticket, stores the new id in
 * resolvedTicketId and ConversationState, and looks up the ticket's primary conversation.
 * isCreatingTicket stops a second creation from starting while one is under way. The file is then
 * uploaded, and each progress callback rewrites this message's entry in uploadProgressMap. The
 * returned URL is written into the attachment before chatRepository sends the message. The Compose
 * state holders passed in are shared with the caller's UI, which reads pendingMessages,
 * uploadProgressMap and the snackbar host.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelritec.rensavik.SdkInitializer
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
 * Create ticket if new, upload file, build message with URL, send via ChatRepository, update conversation status.
 */
internal suspend fun sendMediaMessage(
    tktId: String,
    convId: String,
    isNewTicket: Boolean,
    messageText: String,
    ticketRepository: TicketRepository,
    pendingMessages: SnapshotStateList<Message>,
    mediaMessage: Message,
    uploadProgressMap: SnapshotStateMap<String, UploadProgress>,
    snackbarHostState: SnackbarHostState,
    storageRepository: StorageRepository,
    filePath: String,
    fileName: String,
    isCreatingTicket: MutableState<Boolean>,
    resolvedTicketId: MutableState<String?>,
    conversation: MutableState<Conversation?>,
    resolvedConversationId: MutableState<String?>,
    chatRepository: ChatRepository,
    conversationRepository: ConversationRepository
) {
            // If new ticket mode, create ticket first, then upload to actual ticket
            var currentTktId = tktId
            // Local copies start from the passed ids and are replaced only when a ticket is
            // created here, so the upload and the final message use the fresh ids.
            var currentConvId = convId

            if (isNewTicket) {
                // Check if already creating to prevent duplicates
                if (isCreatingTicket.value) {
                    // A call made while another call is still creating a ticket returns here
                    // without uploading, leaving this message's pending entry and progress entry
                    // as they are.
                    return
                }

                isCreatingTicket.value = true


                // Create ticket using the message text or a default description as initial message
                val initialDescription = if (messageText.isNotBlank()) messageText else "Sent an attachment"
                ticketRepository.createTicket(
                    category = "General Support",
                    subCategory = null,
                    description = initialDescription,
                    priority = TicketPriority.NORMAL,
                    attachments = emptyList(),
                    preferredLanguage = SdkInitializer.preferredLanguage
                ).onSuccess { newTicketId ->
                    // Update state to real ticket
                    resolvedTicketId.value = newTicketId
                    // currentTktId, not tktId, is the id given to the upload and the final message
                    // below.
                    currentTktId = newTicketId
                    ConversationState.setTicketId(newTicketId)

                    // Get conversation for the new ticket
                    val convResult = ticketRepository.getPrimaryConversation(newTicketId)
                    convResult.onSuccess { conv ->
                        conversation.value = conv
                        // The new conversation's id is taken only when no conversation id was
                        // resolved yet; otherwise currentConvId keeps the passed convId.
                        if (resolvedConversationId.value == null) {
                            currentConvId = conv?.id ?: currentConvId
                        }
                    }
                    // The flag is cleared only after the conversation lookup, so it stays set for
                    // the whole creation step.
                    isCreatingTicket.value = false
                }.onFailure { error ->
                    isCreatingTicket.value = false
                    // Removing the optimistic message and its progress entry takes the failed send
                    // out of the visible chat.
                    pendingMessages.remove(mediaMessage)
                    uploadProgressMap.remove(mediaMessage.id)
                    snackbarHostState.showSnackbar(
                        message = "Failed to create ticket: ${error.message}",
                        duration = SnackbarDuration.Long
                    )
                    // onSuccess and onFailure are inline, so this return leaves sendMediaMessage
                    // itself and the upload never starts.
                    return
                }
            }

            // Upload file with progress tracking
            val uploadResult = storageRepository.uploadFile(
                localPath = filePath,
                ticketId = currentTktId,
                fileName = fileName,
                onProgress = { bytesTransferred, totalBytes ->
                    uploadProgressMap[mediaMessage.id] = UploadProgress(
                        messageId = mediaMessage.id,
                        bytesTransferred = bytesTransferred,
                        totalBytes = totalBytes,
                        isUploading = true
                    )
                }
            )

            // The code assumes mediaMessage holds at least one attachment, because first() throws
            // on an empty list. Only that first attachment is kept, with its new URL. The
            // completed progress entry copies the last reported totalBytes into both counts, or 0
            // when no progress callback ran.
            uploadResult.onSuccess { downloadUrl ->
                // Update attachment with URL
                val updatedAttachment = mediaMessage.attachments.first().copy(
                    url = downloadUrl
                )
                // A message queued before its ticket existed now carries the resolved conversation
                // and ticket ids.
                val finalMessage = mediaMessage.copy(
                    conversationId = currentConvId,
                    ticketId = currentTktId,
                    attachments = listOf(updatedAttachment)
                )

                // Update progress to complete
                uploadProgressMap[mediaMessage.id] = UploadProgress(
                    messageId = mediaMessage.id,
                    bytesTransferred = uploadProgressMap[mediaMessage.id]?.totalBytes ?: 0,
                    totalBytes = uploadProgressMap[mediaMessage.id]?.totalBytes ?: 0,
                    isUploading = false
                )

                // Send message with attachment via ChatRepository
                chatRepository.sendMessage(currentConvId, finalMessage)

                // Update conversation status to Active if it is not already active
                conversation.value?.let { conv ->
                    if (conv.status != ConversationStatus.ACTIVE) {
                        // This runs only when a conversation is known and not yet ACTIVE; when
                        // conversation.value is null, no status is changed.
                        conversationRepository.updateConversationStatus(
                            conversationId = conv.id,
                            status = ConversationStatus.ACTIVE
                        )
                    }
                }

                // Clear upload progress after a short delay
                delay(500)
                // The completed entry stays for 500 ms so the UI can show the finished state
                // before it is cleared.
                uploadProgressMap.remove(mediaMessage.id)

            }.onFailure { error ->
                // Update progress with error
                uploadProgressMap[mediaMessage.id] = UploadProgress(
                    messageId = mediaMessage.id,
                    isUploading = false,
                    error = error.message
                )

                // On upload failure the message stays in pendingMessages and its progress entry
                // keeps the error text, since neither is removed here.
                snackbarHostState.showSnackbar(
                    message = "Failed to upload file: ${error.message}",
                    actionLabel = "Close",
                    duration = SnackbarDuration.Short
                )
            }
}
