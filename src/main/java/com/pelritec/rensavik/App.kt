/*
 * Hosts the support SDK's chat and call interface: a Voyager navigator starting at the chat
 * screen, with an incoming-call screen and a floating minimized-call overlay drawn above it. The
 * app-wide call state lives in three remembered values: the ringing session, the minimized session
 * and its call manager. The ringtone follows the ringing session, so clearing that session is what
 * stops the sound. Accepting a call runs in a coroutine: it notifies the repository, builds and
 * joins a call manager, registers it with SupportCallStateManager and pushes the call screen.
 * Screens lower in the tree minimize a call through the callback supplied by localOnMinimize,
 * which moves the session and manager into the overlay state.
 */
package com.pelritec.rensavik

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.transitions.SlideTransition

import com.pelritec.rensavik.calls.CallManager
import com.pelritec.rensavik.calls.CallManagerFactory
import com.pelritec.rensavik.calls.SupportCallStateManager
import com.pelritec.rensavik.data.ConversationState
import com.pelritec.rensavik.data.model.CallSession
import com.pelritec.rensavik.data.model.CallStatus
import com.pelritec.rensavik.data.model.LocalOnMinimize
import com.pelritec.rensavik.data.repository.RepositoryFactory
import com.pelritec.rensavik.ui.call.CallScreenVoyager
import com.pelritec.rensavik.ui.call.IncomingCallScreen
import com.pelritec.rensavik.ui.call.components.MinimizedCallOverlay
import com.pelritec.rensavik.ui.chat.ChatScreenVoyager
import com.pelritec.rensavik.ui.theme.appTypography
import com.pelritec.rensavik.utils.BackPressHandler
import com.pelritec.rensavik.utils.rememberCallSoundManager
import com.pelritec.rensavik.utils.rememberPlatformContext

import kotlinx.coroutines.launch

// Main App Composable for Support SDK with Voyager Navigation
@Composable
fun App(onExit: () -> Unit = {}) {
    MaterialTheme(typography = appTypography()) {
        // This scope belongs to the composition, so accept, reject and end-call work launched here
        // is cancelled if App leaves composition.
        val scope = rememberCoroutineScope()

        // Global incoming call state
        var incomingCallSession by remember { mutableStateOf<CallSession?>(null) }

        // Global minimized call state
        var minimizedCallSession by remember { mutableStateOf<CallSession?>(null) }
        // This is set and cleared together with minimizedCallSession; the overlay needs both
        // values to be non-null.
        var activeCallManager by remember { mutableStateOf<CallManager?>(null) }

        // Ringtone manager
        val soundManager = rememberCallSoundManager()

        // Ring for the signed-in customer's agent-initiated session while it is still ringing;
        // once it is accepted, rejected or ended the incoming screen goes away.
        LaunchedEffect(Unit) {
            RepositoryFactory.createCallRepository().observeIncomingCalls(SdkInitializer.userId).collect { session ->
                incomingCallSession = session?.takeIf { it.status == CallStatus.INITIATED || it.status == CallStatus.RINGING }
            }
        }

        // Play ringtone when incoming call
        LaunchedEffect(incomingCallSession) {
            // The effect is keyed on the session, so it runs again on every change, including a
            // switch from one non-null session to another, which calls startRinging again.
            if (incomingCallSession != null) {
                println("SupportSDK: Incoming call detected, start ringing")
                soundManager.startRinging()
            } else {
                println("SupportSDK: No incoming call, stop ringing")
                soundManager.stopRinging()
            }
        }

        // Callback: Minimize call
        val onMinimize = remember {
            { session: CallSession, manager: CallManager ->
                println("SupportSDK: onMinimize called for session ${session.id}")
                // Writing these states recomposes App, and the minimized overlay then appears over
                // whichever screen is on top.
                minimizedCallSession = session
                activeCallManager = manager
            }
        }


        // Use CompositionLocalProvider to provide minimize callback
        CompositionLocalProvider(
            LocalOnMinimize provides onMinimize
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Navigator with initial screen
                Navigator(
                    ChatScreenVoyager(
                        conversationId = ConversationState.conversationId,
                        ticketId = ConversationState.currentTicketId,
                        onExit = onExit
                    )
                ) { navigator ->
                    Box(modifier = Modifier.fillMaxSize()) {
                        // This copy is seeded from navigator.canPop, and the snapshotFlow below
                        // keeps it current as screens are pushed and popped.
                        var canPop by remember { mutableStateOf(navigator.canPop) }

                        LaunchedEffect(navigator) {
                            snapshotFlow { navigator.canPop }
                                .collect { canPop = it }
                        }


                        // Back handler for navigation
                        if (canPop) {
                            // The handler is composed only while a screen can be popped, so on the
                            // root chat screen back presses are not intercepted here.
                            BackPressHandler {
                                navigator.pop()
                            }
                        }

                        // Slide transition between screens
                        SlideTransition(navigator)

                        // Global incoming call screen (appears on top)
                        if (incomingCallSession != null) {
                            // The platform context is captured during composition because the
                            // accept coroutine below needs it for CallManagerFactory.create and
                            // cannot call a composable.
                            val context = rememberPlatformContext()
                            // zIndex 100 keeps this screen above both the navigator content and
                            // the overlay, which sits at 2.
                            IncomingCallScreen(
                                callSession = incomingCallSession!!,
                                onAccept = {
                                    val session = incomingCallSession!!
                                    scope.launch {
                                        val callRepository = RepositoryFactory.createCallRepository()
                                        // The server is told about the accept before any local
                                        // setup, so it has been notified even if the app id check
                                        // below gives up.
                                        callRepository.acceptCall(session.id)

                                        // Create call manager and join call
                                        val callManager = CallManagerFactory.create(context, scope)
                                        val appId = SdkInitializer.agoraAppId
                                        // With no app id configured, the ringing session is
                                        // cleared and the call is never joined, and the call
                                        // manager just created is left unused.
                                        if (appId == null) {
                                            incomingCallSession = null
                                            return@launch
                                        }
                                        // The manager is initialized with the app id first, and
                                        // only then joined to the session.
                                        callManager.initialize(appId)
                                        callManager.joinCall(session)

                                        // Register with SupportCallStateManager
                                        SupportCallStateManager.setCallManager(callManager)

                                        // Navigate to call screen
                                        val currentCallScreen =
                                            CallScreenVoyager(
                                                callSession = session,
                                            )
                                        navigator.push(currentCallScreen)

                                        // Clearing the session after the push removes the incoming
                                        // screen and, through the effect above, stops the
                                        // ringtone.
                                        incomingCallSession = null
                                    }
                                },
                                onReject = {
                                    val session = incomingCallSession!!
                                    scope.launch {
                                        val callRepository = RepositoryFactory.createCallRepository()
                                        callRepository.rejectCall(session.id)
                                        // Clearing here also stops ringing, but only after
                                        // rejectCall returns; if that call throws, the incoming
                                        // screen stays.
                                        incomingCallSession = null
                                    }
                                },
                                modifier = Modifier.zIndex(100f)
                            )
                        }

                        // Minimized call overlay (floating button at bottom)
                        if (minimizedCallSession != null && activeCallManager != null) {
                            // Both states must be set, and onMinimize always sets them together.
                            // Example: after minimizing session 7 with manager M, this shows
                            // session 7 until it is maximized or ended.
                            MinimizedCallOverlay(
                                callSession = minimizedCallSession!!,
                                onMaximize = {
                                    val session = minimizedCallSession!!
                                    val manager = activeCallManager!!

                                    minimizedCallSession = null
                                    activeCallManager = null

                                    SupportCallStateManager.setCallManager(manager)

                                    val callScreen = CallScreenVoyager(
                                        callSession = session
                                    )

                                    navigator.push(callScreen)
                                },
                                onEndCall = {
                                    val session = minimizedCallSession!!
                                    val manager = activeCallManager!!

                                    scope.launch {
                                        // endCall runs in the background while the overlay state
                                        // is cleared straight away, so the overlay is gone before
                                        // the call has finished ending.
                                        manager.endCall(session.id)
                                    }

                                    minimizedCallSession = null
                                    activeCallManager = null
                                },
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .padding(bottom = 80.dp)
                                    .zIndex(2f)
                            )

                            // This runs on every recomposition while the overlay is shown, not
                            // just once when it appears.
                            println("SupportSDK: MinimizedCallOverlay should be visible now")
                        }
                    }

                }
            }

        }

    }
}
