/*
 * Navigation screen that shows the call UI for a session, using the shared manager held by
 * SupportCallStateManager. Ending the call launches endCall, clears the shared state and pops.
 * Minimizing passes the live session and manager to the LocalOnMinimize callback and then pops.
 */
package com.pelritec.rensavik.ui.call

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelritec.rensavik.calls.SupportCallStateManager
import com.pelritec.rensavik.data.model.CallSession
import com.pelritec.rensavik.data.model.LocalOnMinimize
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallScreenVoyager(
    private val callSession: CallSession
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val onMinimize = LocalOnMinimize.current
        val scope = rememberCoroutineScope()

        // If no manager is set, the screen pops itself once through an effect.
        val callManager = SupportCallStateManager.getCallManager() ?: run {
            LaunchedEffect(Unit) {
                navigator.pop()
            }
            // The early return skips CallScreen, so nothing renders before the pop.
            return
        }

        // Uses the manager's current session when it has one, and otherwise the session this
        // screen was built with.
        val onEndCall: () -> Unit = {
            val currentSession = callManager.getCurrentCallSession() ?: callSession
            scope.launch {
                // NonCancellable lets endCall finish after the pop below removes this screen and
                // cancels its scope.
                withContext(NonCancellable) {
                    callManager.endCall(currentSession.id)
                }
            }
            SupportCallStateManager.clear()
            navigator.pop()
        }

        val onMinimizeCall: () -> Unit = {
            val currentSession = callManager.getCurrentCallSession() ?: callSession
            onMinimize(currentSession, callManager)
            navigator.pop()
        }

        CallScreen(
            callSession = callSession,
            callManager = callManager,
            onEndCall = onEndCall,
            onMinimize = onMinimizeCall,
            agentName = "Support Agent"
        )
        // Keyed on the session id, so it restarts if the id changes. The loop waits two seconds
        // per pass until the screen leaves composition and the effect is cancelled.
        LaunchedEffect(callSession.id) {
            while (true) {
                delay(2000)
            }
        }
    }
}
