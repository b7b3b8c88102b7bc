/*
 * The customer's chat with support. All screen state lives here as Compose state holders that the
 * collectors and actions of this package write into: the resolved conversation and ticket ids, the
 * conversation, the repository messages (newest 20 first, older pages on demand), optimistic
 * pending messages with their upload progress, selection, reply target, highlight and the language
 * dialog. The list is a reversed LazyColumn, so index 0 is the newest message and the oldest item
 * sits at the end, where reaching it loads the next page. Sending text, media and voice goes
 * through createTicketAndLoadConversation, sendMediaMessage and sendVoiceMessage, which create the
 * ticket on the first message.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelritec.rensavik.SdkInitializer
import com.pelritec.rensavik.data.model.Attachment
import com.pelritec.rensavik.data.model.Conversation
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.MessageContentType
import com.pelritec.rensavik.data.model.MessageStatus
import com.pelritec.rensavik.data.model.MessageType
import com.pelritec.rensavik.data.model.UploadProgress
import com.pelritec.rensavik.data.model.User
import com.pelritec.rensavik.data.repository.RepositoryFactory
import com.pelritec.rensavik.ui.chat.components.ChatTopBar
import com.pelritec.rensavik.ui.chat.components.MediaConfirmationScreen
import com.pelritec.rensavik.ui.chat.components.MessageBubble
import com.pelritec.rensavik.ui.chat.components.ReplyMessageQuote
import com.pelritec.rensavik.ui.chat.components.VoiceRecordingOverlay
import com.pelritec.rensavik.ui.theme.SdkColors
import com.pelritec.rensavik.ui.theme.appTypography
import com.pelritec.rensavik.utils.DateUtils
import com.pelritec.rensavik.utils.FileTypeRegistry
import com.pelritec.rensavik.utils.RequestAudioPermission
import com.pelritec.rensavik.utils.RequestCameraPermission
import com.pelritec.rensavik.utils.SetSystemBarAppearance
import com.pelritec.rensavik.utils.getCurrentTimeMillis
import com.pelritec.rensavik.utils.rememberAudioRecorder
import com.pelritec.rensavik.utils.rememberCameraLauncher
import com.pelritec.rensavik.utils.rememberFileOpener
import com.pelritec.rensavik.utils.rememberFilePicker
import com.pelritec.rensavik.utils.rememberMediaCache
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import rensavik.supportsdk.generated.resources.Res
import rensavik.supportsdk.generated.resources.bg_chat_screen
import rensavik.supportsdk.generated.resources.ic_camera
import rensavik.supportsdk.generated.resources.ic_screen_share
import rensavik.supportsdk.generated.resources.ic_sticker

/**
 * Chat screen for one support conversation. A null conversationId or ticketId is resolved later:
 * the ticket id from the observed conversation, both from the ticket the first message creates.
 */
@Composable
fun ChatScreen(
    conversationId: String?,
    ticketId: String?,
    onBack: () -> Unit,
    onStartCall: () -> Unit
) {
    // Each repository is remembered, so it is created once while the screen stays in composition
    // instead of on every recomposition.
    val chatRepository = remember { RepositoryFactory.createChatRepository() }
    val ticketRepository = remember { RepositoryFactory.createTicketRepository() }
    val storageRepository = remember { RepositoryFactory.createStorageRepository() }
    val conversationRepository = remember { RepositoryFactory.createConversationRepository() }
    // The user id is read once. A later change to SdkInitializer.userId is not seen by this
    // screen.
    val currentUserId = remember { SdkInitializer.userId }

    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Resolved ids and the conversation
    val resolvedConversationId = remember { mutableStateOf(conversationId) }
    // Starts from the argument. ConversationCollector and the ticket-creating send helpers are
    // given this holder and can fill it in later.
    val resolvedTicketId = remember { mutableStateOf(ticketId) }
    // Written by ConversationCollector while the conversation is observed, and by
    // createTicketAndLoadConversation after the first message.
    val conversation = remember { mutableStateOf<Conversation?>(null) }
    // The send helpers receive this holder and use it while a ticket is being created.
    val isCreatingTicket = remember { mutableStateOf(false) }

    // Messages: the repository feed, optimistic pending messages and their upload progress
    val allRepositoryMessages = remember { mutableStateOf<List<Message>>(emptyList()) }
    // Optimistic messages are shown at once and given to MessagesCollector together with the feed
    // state. At display time, a pending message whose id already appears in the feed is hidden.
    val pendingMessages = remember { mutableStateListOf<Message>() }
    // Keyed by message id. sendMedia and sendVoice add an entry before the upload starts, and each
    // bubble reads the entry for its own id.
    val uploadProgressMap = remember { mutableStateMapOf<String, UploadProgress>() }

    // Paging
    val isInitialLoading = remember { mutableStateOf(true) }
    // The paging cursor for older messages. MessagesCollector and loadMoreMessages are both given
    // it.
    val oldestMessageTimestamp = remember { mutableStateOf<Long?>(null) }
    // Starts false. The feed collector and page loads set it, and LoadMoreCollector is handed it.
    val hasMoreMessages = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    // Set through MessagesCollector. Becoming true scrolls to index 0, which the reversed list
    // draws at the bottom.
    val hasScrolledToBottom = remember { mutableStateOf(false) }
    // Handed to updateScrollOnMessages, which keeps the message count between its calls in this
    // holder.
    val previousMessageCount = remember { mutableStateOf(0) }

    // Selection, reply, highlight, solve answers, language dialog and the agent
    val selectedMessage = remember { mutableStateOf<Message?>(null) }
    val replyTarget = remember { mutableStateOf<Message?>(null) }
    val highlightedMessageId = remember { mutableStateOf<String?>(null) }
    // Stores each answer by message id, so the bubble can show it as answered. It is kept only in
    // memory and is lost when the screen leaves composition.
    val solveAnswers = remember { mutableStateMapOf<String, Boolean>() }
    val showLanguageDialog = remember { mutableStateOf(false) }
    // While this is null, the top bar shows a placeholder user named "Customer Support".
    val observedAgent = remember { mutableStateOf<User?>(null) }

    // Input, attachments, camera and voice
    val messageText = remember { mutableStateOf("") }
    val showAttachMenu = remember { mutableStateOf(false) }
    val showCameraMenu = remember { mutableStateOf(false) }
    // null: no camera request; false: photo; true: video
    val cameraRequest = remember { mutableStateOf<Boolean?>(null) }
    // Becoming true composes RequestAudioPermission at the end of this function.
    val requestAudioPermission = remember { mutableStateOf(false) }
    val isRecordingVoice = remember { mutableStateOf(false) }
    // While this is non-null, the confirmation screen replaces the whole Scaffold.
    val mediaPath = remember { mutableStateOf<String?>(null) }
    // These two flags are set by each picker before mediaPath. In sendMedia the document flag is
    // checked before the video flag.
    val mediaIsVideo = remember { mutableStateOf(false) }
    val mediaIsDocument = remember { mutableStateOf(false) }

    // Platform helpers for picking, capturing, recording, opening and caching files. Each is
    // remembered for the life of the screen.
    val filePicker = rememberFilePicker()
    val cameraLauncher = rememberCameraLauncher()
    val audioRecorder = rememberAudioRecorder()
    val fileOpener = rememberFileOpener()
    val mediaCache = rememberMediaCache()

    SetSystemBarAppearance(useDarkIcons = true)

    // Stop the read-receipt sync when the screen leaves composition
    DisposableEffect(Unit) {
        // Keyed on Unit, so the effect is set up once, and StopSyncOnDispose supplies its cleanup.
        StopSyncOnDispose()
    }

    // A conversation found through the ticket gives the conversation id when none was passed
    LaunchedEffect(conversation.value?.id) {
        // Only a missing id is filled in. An id passed in, or one set by sending the first
        // message, is never replaced by the observed conversation's id.
        if (resolvedConversationId.value == null) {
            resolvedConversationId.value = conversation.value?.id
        }
    }

    // Keyed on the resolved id. When it goes from null to a value, or changes, the old collection
    // is cancelled and a new one starts. A null id returns without collecting.
    LaunchedEffect(resolvedConversationId.value) {
        val convId = resolvedConversationId.value ?: return@LaunchedEffect
        conversationRepository.observeConversation(convId)
            .collect(ConversationCollector(conversation, resolvedTicketId))
    }

    // A separate effect, so the message feed is collected in its own coroutine next to the
    // conversation. Each collect suspends for as long as its flow runs.
    LaunchedEffect(resolvedConversationId.value) {
        val convId = resolvedConversationId.value ?: return@LaunchedEffect
        // MessagesCollector is given the pending list and the paging and scroll holders, so one
        // feed emission can update all of them.
        chatRepository.observeMessages(convId).collect(
            MessagesCollector(
                pendingMessages,
                isInitialLoading,
                allRepositoryMessages,
                oldestMessageTimestamp,
                hasMoreMessages,
                hasScrolledToBottom
            )
        )
    }

    // Read during composition, so a new agent id restarts the effect below.
    val currentAgentId = conversation.value?.currentAgentId
    // A reassigned agent cancels the old agent collection. A null id clears the agent, and the top
    // bar falls back to its placeholder.
    LaunchedEffect(currentAgentId) {
        if (currentAgentId == null) {
            observedAgent.value = null
        } else {
            chatRepository.observeAgent(currentAgentId).collect(AgentCollector(observedAgent))
        }
    }

    // Repository messages plus the pending ones not yet in the feed, oldest first
    val repositoryIds = allRepositoryMessages.value.map { it.id }.toSet()
    // sortedBy is stable, so messages with the same createdAt keep repository-before-pending
    // order. For example, feed [A at 10, B at 30] with pending [P at 20, B] hides the pending B
    // and gives A, P, B.
    val messages = (allRepositoryMessages.value + pendingMessages.filter { it.id !in repositoryIds })
        .sortedBy { it.createdAt }
    // Newest first for the reversed list; a date header follows the oldest message of each day,
    // so it is drawn above that day's messages.
    val newestFirst = messages.asReversed()
    // Headers are plain strings between the messages. For example, with m3 and m2 from one day and
    // m1 from the day before, newest first, the items are m3, m2, header of that day, m1, header
    // of the day before.
    val chatItems: List<Any> = buildList {
        newestFirst.forEachIndexed { index, message ->
            add(message)
            val header = DateUtils.formatHeaderDate(message.createdAt)
            // The oldest item always gets a header. Otherwise a header is added only when the next
            // older message formats to a different label.
            if (index == newestFirst.lastIndex ||
                DateUtils.formatHeaderDate(newestFirst[index + 1].createdAt) != header
            ) {
                add(header)
            }
        }
    }

    // First feed emission: show the newest message
    LaunchedEffect(hasScrolledToBottom.value) {
        // Only the change to true scrolls. Going back to false does nothing.
        if (hasScrolledToBottom.value) {
            scrollToTop(listState)
        }
    }

    // A new newest message scrolls to it; older pages added at the end do not
    LaunchedEffect(newestFirst.firstOrNull()?.id) {
        // Gets the oldest-first list, the screen scope and the count holder, and decides from
        // these whether to scroll.
        updateScrollOnMessages(messages, scope, previousMessageCount, listState)
    }

    // Reaching the oldest item loads the next older page
    LaunchedEffect(listState) {
        // The block reads layoutInfo, so it is evaluated again on every scroll and layout change.
        // distinctUntilChanged passes on only the flips. For example, with 30 items and last
        // visible index 29, the check 29 >= 29 is true once until the user scrolls away.
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            // When nothing is visible the index is -1, so the check is false. An empty list is
            // already excluded by the count test.
            val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            layoutInfo.totalItemsCount > 0 && lastVisible >= layoutInfo.totalItemsCount - 1
        }.distinctUntilChanged().collect(
            LoadMoreCollector(
                loadMoreMessages = {
                    scope.launch {
                        // The load is launched in the screen scope, so the snapshot collector is
                        // not held up while a page loads.
                        loadMoreMessages(
                            chatRepository,
                            isLoadingMore,
                            resolvedConversationId,
                            oldestMessageTimestamp,
                            allRepositoryMessages,
                            hasMoreMessages
                        )
                    }
                },
                isLoadingMore = isLoadingMore,
                hasMoreMessages = hasMoreMessages
            )
        )
    }

    // The reply fields are copied from replyTarget at call time, so callers build the message
    // before clearing replyTarget. A missing conversation or ticket id becomes "". For example,
    // now = 5000 gives the id "msg_5000".
    fun newMessage(now: Long, text: String, contentType: MessageContentType, attachments: List<Attachment>): Message {
        val replyTo = replyTarget.value
        return Message(
            id = "msg_$now",
            conversationId = resolvedConversationId.value ?: "",
            ticketId = resolvedTicketId.value ?: "",
            senderId = currentUserId,
            senderType = "customer",
            senderName = SdkInitializer.userName,
            type = MessageType.CUSTOMER,
            message = text,
            messageType = contentType,
            attachments = attachments,
            status = MessageStatus(sentAt = now),
            replyToMessageId = replyTo?.id,
            replyToContent = replyTo?.message,
            replyToSenderName = replyTo?.senderName,
            replyToSenderId = replyTo?.senderId,
            replyToMessageType = replyTo?.messageType,
            createdAt = now,
            updatedAt = now,
            isFromMe = true
        )
    }

    // The order matters. The optimistic message is built and shown first, then the input and reply
    // are cleared, and only then does the coroutine send it.
    fun sendText() {
        val text = messageText.value.trim()
        // An empty or blank text is never sent
        if (text.isEmpty()) return
        // Built before replyTarget is cleared below, so the reply quote is kept in the message.
        val optimisticMessage = newMessage(getCurrentTimeMillis(), text, MessageContentType.TEXT, emptyList())
        pendingMessages.add(optimisticMessage)
        messageText.value = ""
        replyTarget.value = null
        scope.launch {
            // A null ticket id means no ticket exists yet, so this message has to create one.
            if (resolvedTicketId.value == null) {
                // First message: create the ticket and load its conversation; on failure the
                // optimistic message is already removed.
                createTicketAndLoadConversation(
                    ticketRepository,
                    text,
                    isCreatingTicket,
                    resolvedTicketId,
                    conversation,
                    pendingMessages,
                    optimisticMessage,
                    snackbarHostState
                )
                // If creating the ticket left no conversation, nothing is sent to the chat
                // repository.
                val createdConversation = conversation.value ?: return@launch
                // A conversation id that is already known is kept. Only a missing one is taken
                // from the new conversation.
                if (resolvedConversationId.value == null) {
                    resolvedConversationId.value = createdConversation.id
                }
            }
            // Without a conversation id the message is not sent.
            val convId = resolvedConversationId.value ?: return@launch
            // The copy fills in the ids that may still have been empty when the optimistic message
            // was built.
            chatRepository.sendMessage(
                convId,
                optimisticMessage.copy(conversationId = convId, ticketId = resolvedTicketId.value ?: "")
            )
        }
    }

    fun sendMedia(path: String, caption: String?) {
        val now = getCurrentTimeMillis()
        // Falls back to the text after the last '/'. For example, "/a/b/photo.jpg" gives
        // "photo.jpg".
        val fileName = FileTypeRegistry.getFileName(path) ?: path.substringAfterLast('/')
        // The document flag is checked first, so a document is never sent as a video.
        val contentType = when {
            mediaIsDocument.value -> MessageContentType.DOCUMENT
            mediaIsVideo.value -> MessageContentType.VIDEO
            else -> MessageContentType.IMAGE
        }
        // The attachment id "att_" and the message id "msg_" share the same millisecond value.
        val mediaMessage = newMessage(
            now,
            caption ?: "",
            contentType,
            listOf(
                Attachment(
                    id = "att_$now",
                    type = contentType,
                    url = path,
                    fileName = fileName,
                    mimeType = FileTypeRegistry.get(path)
                )
            )
        )
        pendingMessages.add(mediaMessage)
        // The progress entry exists before the upload starts, so the bubble can show progress at
        // once.
        uploadProgressMap[mediaMessage.id] = UploadProgress(messageId = mediaMessage.id)
        replyTarget.value = null
        scope.launch {
            // The ids are read when this runs and passed as "" when unresolved, together with a
            // flag saying whether a ticket must be created. The resolved holders are passed too,
            // so the helper can fill them in.
            sendMediaMessage(
                resolvedTicketId.value ?: "",
                resolvedConversationId.value ?: "",
                resolvedTicketId.value == null,
                caption ?: "",
                ticketRepository,
                pendingMessages,
                mediaMessage,
                uploadProgressMap,
                snackbarHostState,
                storageRepository,
                path,
                fileName,
                isCreatingTicket,
                resolvedTicketId,
                conversation,
                resolvedConversationId,
                chatRepository,
                conversationRepository
            )
        }
    }

    // Follows the same path as sendMedia, with no caption or MIME type. The file name is always
    // the text after the last '/'.
    fun sendVoice(path: String) {
        val now = getCurrentTimeMillis()
        val voiceMessage = newMessage(
            now,
            "",
            MessageContentType.VOICE,
            listOf(
                Attachment(
                    id = "att_$now",
                    type = MessageContentType.VOICE,
                    url = path,
                    fileName = path.substringAfterLast('/')
                )
            )
        )
        // The pending message and its progress entry are added before launching, just as in
        // sendMedia.
        pendingMessages.add(voiceMessage)
        uploadProgressMap[voiceMessage.id] = UploadProgress(messageId = voiceMessage.id)
        replyTarget.value = null
        scope.launch {
            sendVoiceMessage(
                resolvedTicketId.value ?: "",
                resolvedConversationId.value ?: "",
                resolvedTicketId.value == null,
                ticketRepository,
                pendingMessages,
                voiceMessage,
                uploadProgressMap,
                snackbarHostState,
                storageRepository,
                path,
                isCreatingTicket,
                resolvedTicketId,
                conversation,
                resolvedConversationId,
                chatRepository,
                conversationRepository
            )
        }
    }

    // Received media is opened from the cache once the bubble has downloaded it
    val openMedia: (Message) -> Unit = { message ->
        message.attachments.firstOrNull()?.url?.let { url ->
            fileOpener.openFile(mediaCache.getCachedPath(url) ?: url)
        }
    }

    // chatItems also drives the LazyColumn, so an index found here is the list index to scroll to.
    val onReplyClick: (String) -> Unit = { replyToMessageId ->
        val targetIndex = chatItems.indexOfFirst { it is Message && it.id == replyToMessageId }
        // A quoted message that is not loaded yet is not scrolled to
        if (targetIndex >= 0) {
            scope.launch {
                highlightAndScrollToReply(replyToMessageId, listState, targetIndex, highlightedMessageId)
            }
        }
    }

    // Copied to a local so it can be smart-cast to non-null for the confirmation screen.
    val confirmingMediaPath = mediaPath.value
    if (confirmingMediaPath != null) {
        // The picked or captured file is confirmed full screen, with an optional caption
        MediaConfirmationScreen(
            mediaPath = confirmingMediaPath,
            isVideo = mediaIsVideo.value,
            isDocument = mediaIsDocument.value,
            onSend = { sendPath, caption ->
                sendMedia(sendPath, caption)
                mediaPath.value = null
            },
            onCancel = { mediaPath.value = null }
        )
    } else {
        Scaffold(
            topBar = {
                ChatTopBar(
                    user = observedAgent.value ?: User(id = "", name = "Customer Support"),
                    onBackClick = onBack,
                    onVideoCallClick = { scope.launch { showVideoShareComingSoon(snackbarHostState) } },
                    onAudioCallClick = {
                        // Without an Agora app id there is nothing to call with yet
                        if (SdkInitializer.agoraAppId.isNullOrEmpty()) {
                            // A null or empty Agora app id shows a snackbar instead of starting
                            // the call.
                            scope.launch { showCallComingSoonSnackbar(snackbarHostState) }
                        } else {
                            onStartCall()
                        }
                    },
                    onLanguageClick = { showLanguageDialog.value = true }
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            bottomBar = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(SdkColors.chatBackground)
                        .navigationBarsPadding()
                        .imePadding()
                ) {
                    // The selection bar is placed above the reply preview and the input, and only
                    // while a message is long-pressed.
                    selectedMessage.value?.let { selected ->
                        SelectionActions(
                            selected = selected,
                            onReply = {
                                replyTarget.value = selected
                                selectedMessage.value = null
                            },
                            onPinToggle = {
                                selectedMessage.value = null
                                scope.launch {
                                    // The message's current pin state decides between unpin and
                                    // pin. The selection is cleared first, so the bar closes
                                    // before the write finishes.
                                    if (selected.isPinned) {
                                        unpinReplyMessage(chatRepository, selected, selected.id)
                                    } else {
                                        // Pinning uses the message's own conversationId, not the
                                        // screen's resolved id.
                                        chatRepository.pinMessage(selected.conversationId, selected.id)
                                    }
                                }
                            },
                            onClose = { selectedMessage.value = null }
                        )
                    }
                    // The reply preview is shown while a target is set. Tapping the quote scrolls
                    // to the target message if it is loaded.
                    replyTarget.value?.let { target ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(modifier = Modifier.weight(1f)) {
                                ReplyMessageQuote(
                                    replyTo = target,
                                    isFromMe = target.isFromMe,
                                    onClick = { onReplyClick(target.id) }
                                )
                            }
                            // Cancelling only clears the target. Nothing is sent.
                            IconButton(onClick = { replyTarget.value = null }) {
                                Icon(Icons.Default.Close, contentDescription = "Cancel Reply")
                            }
                        }
                    }
                    // While recording, the overlay replaces the input row. The second value that
                    // onSend passes is not used here.
                    if (isRecordingVoice.value) {
                        VoiceRecordingOverlay(
                            audioRecorder = audioRecorder,
                            onCancel = { isRecordingVoice.value = false },
                            onSend = { path, _ ->
                                isRecordingVoice.value = false
                                sendVoice(path)
                            }
                        )
                    } else {
                        // InputRow only flips state or calls these lambdas. The sending itself
                        // happens in this function.
                        InputRow(
                            messageText = messageText,
                            showAttachMenu = showAttachMenu,
                            showCameraMenu = showCameraMenu,
                            onSend = { sendText() },
                            onSticker = { scope.launch { showStickerComingSoon(snackbarHostState) } },
                            onVideoShare = { scope.launch { showVideoShareComingSoon(snackbarHostState) } },
                            onMicrophone = { requestAudioPermission.value = true },
                            onGallery = {
                                filePicker.launchImagePicker { path ->
                                    if (path != null) {
                                        // The gallery can return images or videos, so
                                        // FileTypeRegistry decides the video flag from the path. A
                                        // null path from a cancelled pick changes nothing.
                                        mediaIsVideo.value = FileTypeRegistry.isVideo(path)
                                        mediaIsDocument.value = false
                                        mediaPath.value = path
                                    }
                                }
                            },
                            onDocument = {
                                filePicker.launchDocumentPicker { path ->
                                    if (path != null) {
                                        // A picked document always clears the video flag, so it is
                                        // sent as DOCUMENT.
                                        mediaIsVideo.value = false
                                        mediaIsDocument.value = true
                                        mediaPath.value = path
                                    }
                                }
                            },
                            onCamera = { video -> cameraRequest.value = video }
                        )
                    }
                }
            }
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .pointerInput(Unit) { clearSelectionOnTap(this, selectedMessage) }
            ) {
                // Cropped to fill the Box behind the list.
                Image(
                    painter = painterResource(Res.drawable.bg_chat_screen),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
                // With reverseLayout, index 0 is drawn at the bottom, so a new message inserted at
                // the front appears at the bottom without shifting older items.
                LazyColumn(
                    state = listState,
                    reverseLayout = true,
                    modifier = Modifier.fillMaxSize().testTag("message_list")
                ) {
                    // Messages are keyed by id and headers by "header_" plus their label. The keys
                    // keep item state attached to the right item when new items arrive at index 0.
                    items(chatItems, key = { item -> if (item is Message) item.id else "header_$item" }) { item ->
                        if (item is Message) {
                            // The effect is keyed on the id, so it runs each time the item is
                            // composed again, for example after scrolling away and back.
                            LaunchedEffect(item.id) {
                                // Composed by the lazy list means it is on screen
                                markAgentMessageRead(true, item, currentUserId, resolvedConversationId)
                            }
                            MessageBubble(
                                message = item,
                                currentUserId = currentUserId,
                                uploadProgress = uploadProgressMap[item.id],
                                onImageClick = openMedia,
                                onDocumentClick = openMedia,
                                onVideoClick = openMedia,
                                onReply = { replyTarget.value = it },
                                onReplyClick = onReplyClick,
                                isHighlighted = highlightedMessageId.value == item.id,
                                isSelected = selectedMessage.value?.id == item.id,
                                onLongClick = { selectedMessage.value = it },
                                onResolveAction = { solved ->
                                    solveAnswers[item.id] = solved
                                    val tId = resolvedTicketId.value ?: item.ticketId
                                    if (solved && tId.isNotEmpty()) {
                                        // Only a "solved" answer closes the ticket. It uses the
                                        // resolved ticket id or else the message's own, and skips
                                        // an empty id. The answer is recorded either way.
                                        scope.launch { closeTicket(ticketRepository, tId) }
                                    }
                                },
                                answeredState = solveAnswers[item.id],
                                onClick = { selectedMessage.value = null }
                            )
                        } else {
                            // Every item that is not a Message is a header label string built
                            // above.
                            DateHeader(item as String)
                        }
                    }
                }
            }
        }

    }

    // The photo or video choice is captured here and used once the permission result arrives.
    cameraRequest.value?.let { video ->
        RequestCameraPermission { granted ->
            // A denial also ends the request, so choosing the camera again asks again
            cameraRequest.value = null
            if (granted) {
                val onResult: (String?) -> Unit = { path ->
                    if (path != null) {
                        mediaIsVideo.value = video
                        mediaIsDocument.value = false
                        mediaPath.value = path
                    }
                }
                // Both launchers report through the same callback. A null path, from a cancelled
                // capture, leaves the screen unchanged.
                if (video) cameraLauncher.launchVideoCamera(onResult) else cameraLauncher.launchCamera(onResult)
            }
        }
    }

    if (requestAudioPermission.value) {
        // The flag is reset before the grant is checked, so a denial also ends the request and the
        // microphone button can ask again.
        RequestAudioPermission { granted ->
            requestAudioPermission.value = false
            if (granted) {
                isRecordingVoice.value = true
            }
        }
    }

    if (showLanguageDialog.value) {
        // saveLanguageAndCloseDialog is given the dialog flag, so the dialog closes after the
        // language is saved.
        LanguageDialog(
            onSelect = { lang -> scope.launch { saveLanguageAndCloseDialog(lang, showLanguageDialog) } },
            onDismiss = { showLanguageDialog.value = false }
        )
    }
}

/**
 * Reply and pin actions for the long-pressed message.
 */
@Composable
private fun SelectionActions(
    selected: Message,
    onReply: () -> Unit,
    onPinToggle: () -> Unit,
    onClose: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = "Clear Selection")
        }
        // The selected message's text is cut to one line to keep the bar a single row.
        Text(
            text = selected.message,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            style = appTypography().bodySmall
        )
        IconButton(onClick = onReply) {
            Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = "Reply")
        }
        IconButton(onClick = onPinToggle) {
            // The description follows the pin state, while the icon stays the same.
            Icon(Icons.Default.PushPin, contentDescription = if (selected.isPinned) "Unpin" else "Pin")
        }
    }
}

/**
 * Text field with the sticker, video-share, attach, microphone and send buttons. The attach menu
 * offers gallery, document and camera; camera then asks for photo or video.
 */
@Composable
private fun InputRow(
    messageText: MutableState<String>,
    showAttachMenu: MutableState<Boolean>,
    showCameraMenu: MutableState<Boolean>,
    onSend: () -> Unit,
    onSticker: () -> Unit,
    onVideoShare: () -> Unit,
    onMicrophone: () -> Unit,
    onGallery: () -> Unit,
    onDocument: () -> Unit,
    onCamera: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onSticker) {
            Icon(painterResource(Res.drawable.ic_sticker), contentDescription = "Sticker")
        }
        // The field grows to at most four lines before it scrolls.
        TextField(
            value = messageText.value,
            onValueChange = { messageText.value = it },
            modifier = Modifier.weight(1f).testTag("message_input"),
            placeholder = { Text("Type a message") },
            shape = RoundedCornerShape(24.dp),
            maxLines = 4
        )
        IconButton(onClick = onVideoShare) {
            Icon(painterResource(Res.drawable.ic_screen_share), contentDescription = "Video Share")
        }
        Box {
            IconButton(onClick = { showAttachMenu.value = true }) {
                Icon(Icons.Default.AttachFile, contentDescription = "Attach")
            }
            // Both menus are anchored to the same Box. The Camera item closes the attach menu and
            // opens the photo/video menu in its place.
            DropdownMenu(expanded = showAttachMenu.value, onDismissRequest = { showAttachMenu.value = false }) {
                DropdownMenuItem(
                    text = { Text("Gallery") },
                    leadingIcon = { Icon(Icons.Default.Image, contentDescription = null, tint = SdkColors.attachmentGallery) },
                    onClick = {
                        showAttachMenu.value = false
                        onGallery()
                    }
                )
                DropdownMenuItem(
                    text = { Text("Document") },
                    leadingIcon = { Icon(Icons.Default.Description, contentDescription = null, tint = SdkColors.attachmentDocument) },
                    onClick = {
                        showAttachMenu.value = false
                        onDocument()
                    }
                )
                DropdownMenuItem(
                    text = { Text("Camera") },
                    leadingIcon = {
                        Icon(painterResource(Res.drawable.ic_camera), contentDescription = null, tint = SdkColors.attachmentCamera)
                    },
                    onClick = {
                        showAttachMenu.value = false
                        showCameraMenu.value = true
                    }
                )
            }
            // Photo passes false and Video passes true, matching cameraRequest's meaning.
            DropdownMenu(expanded = showCameraMenu.value, onDismissRequest = { showCameraMenu.value = false }) {
                DropdownMenuItem(
                    text = { Text("Photo") },
                    onClick = {
                        showCameraMenu.value = false
                        onCamera(false)
                    }
                )
                DropdownMenuItem(
                    text = { Text("Video") },
                    onClick = {
                        showCameraMenu.value = false
                        onCamera(true)
                    }
                )
            }
        }
        IconButton(onClick = onMicrophone) {
            Icon(Icons.Default.Mic, contentDescription = "Microphone", tint = SdkColors.microphoneIndicator)
        }
        // Enabled only for non-blank text, which matches the trim check in sendText.
        IconButton(
            onClick = onSend,
            enabled = messageText.value.isNotBlank(),
            modifier = Modifier.size(40.dp).background(SdkColors.primaryAccent, CircleShape)
        ) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = SdkColors.sendIconTint)
        }
    }
}

/**
 * "Today", "Yesterday" or a date, centred above the day's messages.
 */
@Composable
private fun DateHeader(text: String) {
    // Centred across the full width with a small rounded background behind the label.
    Box(modifier = Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            modifier = Modifier
                .background(SdkColors.systemMessageBackground, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = SdkColors.textSecondary,
            style = appTypography().labelSmall
        )
    }
}

/**
 * Lets the user pick the preferred language; the choice is saved before the dialog closes.
 */
@Composable
private fun LanguageDialog(onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    // There is no confirm button because choosing a language is the action. Cancel and dismissing
    // close the dialog without saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Select Language") },
        text = {
            Column {
                // The code is what gets passed on to be saved, and the label is what gets shown.
                listOf("en" to "English", "ar" to "Arabic").forEach { (code, label) ->
                    TextButton(onClick = { onSelect(code) }) {
                        Text(label)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        }
    )
}
