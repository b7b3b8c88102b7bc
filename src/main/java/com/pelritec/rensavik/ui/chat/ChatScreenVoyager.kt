/*
 * Shows the chat screen for a conversation or ticket within Voyager navigation and lets the user
 * start a voice call from it. Content builds a CallManager from the platform context and a
 * composition coroutine scope, and initializes it with the Agora app ID when one is configured. It
 * then hands ChatScreen a back handler and a call handler. Starting a call registers the manager
 * with SupportCallStateManager, pushes a call screen with a temporary session at once, and then
 * asks the manager to initiate the call.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.pelritec.rensavik.SdkInitializer
import com.pelritec.rensavik.calls.CallManager
import com.pelritec.rensavik.calls.CallManagerFactory
import com.pelritec.rensavik.calls.SupportCallStateManager
import com.pelritec.rensavik.data.ConversationState
import com.pelritec.rensavik.data.model.CallSession
import com.pelritec.rensavik.data.model.CallStatus
import com.pelritec.rensavik.data.model.CallType
import com.pelritec.rensavik.data.model.InitiatorType
import com.pelritec.rensavik.data.model.LocalOnMinimize
import com.pelritec.rensavik.ui.call.CallScreenVoyager
import com.pelritec.rensavik.utils.getCurrentTimeMillis
import com.pelritec.rensavik.utils.rememberPlatformContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Voyager wrapper for ChatScreen
 */
class ChatScreenVoyager(
    private val conversationId: String? = null,
    private val ticketId: String? = null,
    @Transient private val onExit: () -> Unit = {}
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val context = rememberPlatformContext()
        val scope = rememberCoroutineScope()
        // Keyed on context and scope, so the same manager is reused across recompositions and
        // rebuilt only when either changes.
        val callManager = remember(context, scope) { CallManagerFactory.create(context, scope) }

        // Runs once per manager instance; when no app ID is set, the manager is left uninitialized
        // and only a message is printed.
        LaunchedEffect(callManager) {
             val appId = SdkInitializer.agoraAppId
             if (appId != null) {
                 callManager.initialize(appId)
             } else {
                 println("Agora App ID not configured in SdkInitializer")
             }
        }

        // Read here because composition locals are only available during composition, not inside
        // the click callbacks.
        val onMinimize = LocalOnMinimize.current
        ChatScreen(
            conversationId = conversationId,
            ticketId = ticketId,
            onBack = {
                if (navigator.canPop) {
                    // At the root of the stack nothing can be popped, so control is handed back to
                    // the host through onExit.
                    navigator.pop()
                } else {
                    onExit()
                }
            },
            onStartCall = {
                val appId = SdkInitializer.agoraAppId
                if (appId.isNullOrEmpty()) {
                    println("Cannot start call: Agora App ID missing")
                } else {
                    // The coroutine runs in the composition scope, so it is cancelled when this
                    // screen leaves composition. A chat opened with only a ticket id calls in the
                    // customer's own conversation.
                    launchCall(scope, navigator, callManager, conversationId ?: ConversationState.conversationId, onMinimize)
                }
            }
        )
    }

    private fun launchCall(
        scope: CoroutineScope,
        navigator: Navigator,
        callManager: CallManager,
        conversationId: String?,
        onMinimize: (CallSession, CallManager) -> Unit
    ) {
        scope.launch {
            val userId = SdkInitializer.userId
            
            // Optimistic UI: Navigate immediately
            val now = getCurrentTimeMillis()
            // The ID comes from the current time, so now = 1700 gives "temp_1700". A null
            // conversationId becomes an empty string.
            val optimisticSession = CallSession(
                id = "temp_$now",
                conversationId = conversationId ?: "",
                customerId = userId,
                initiatorType = InitiatorType.CUSTOMER,
                initiatorId = userId,
                status = CallStatus.INITIATED,
                callType = CallType.VOICE
            )

            // Set before the push, so the manager is already registered when the call screen is
            // created.
            SupportCallStateManager.setCallManager(callManager)
            navigator.push(CallScreenVoyager(optimisticSession))

            // Initiate API call in NonCancellable context to survive navigation
            if (conversationId != null) {
                // Keeps initiateCall running even if the scope is cancelled by navigation; with a
                // null conversationId no request is made.
                withContext(NonCancellable) {
                    val result = callManager.initiateCall(
                        conversationId,
                        userId,
                        CallType.VOICE
                    )
                    
                    // A failure is only printed; the call screen that was already pushed stays on
                    // the stack.
                    result.onFailure { 
                        println("Call initiation failed: ${it.message}")
                    }
                }
            }
        }
    }
}
