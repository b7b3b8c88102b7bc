/*
 * Sends a read receipt through the message sync service, and does nothing while the message is
 * hidden or from this user, or while the conversation id is still null.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.runtime.MutableState
import com.pelritec.rensavik.SdkInitializer
import com.pelritec.rensavik.data.model.Message
import java.util.Locale

/**
 * When a message from an agent other than the current user becomes visible,
 * mark it as read in the resolved conversation.
 */
internal fun markAgentMessageRead(
    isVisible: Boolean,
    message: Message,
    currentUserId: String,
    resolvedConversationId: MutableState<String?>
) {
    if (isVisible && !message.isFromMe) {
        // Locale.ROOT makes the uppercase comparison ignore the device locale's rules, so a
        // lowercase sender type still matches AGENT.
        if (message.senderType.uppercase(Locale.ROOT) == "AGENT" && message.senderId != currentUserId) {
            resolvedConversationId.value?.let { convId ->
                SdkInitializer.messageSyncService.markMessageAsRead(convId, message.id)
            }
        }
    }
}
