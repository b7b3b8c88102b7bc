/*
 * Runs the real MainActivity and drives calls in it through the "support-db" callSessions
 * collection. ring() writes an agent-initiated ringing session for the current user, the UI
 * answers it, and status() reads back what the app stored. startWithAppId must come first: it
 * waits for the chat's Audio Call button, then re-initializes SdkInitializer with the same user
 * and the given Agora app id, where null means no id. show() replaces the app's content with
 * chosen screens so a call screen can be opened directly.
 */
package com.pelritec.rensavik.ui.call

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.transitions.SlideTransition
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.pelritec.rensavik.MainActivity
import com.pelritec.rensavik.ProvidersRule
import com.pelritec.rensavik.SdkInitializer
import com.pelritec.rensavik.calls.CallManager
import com.pelritec.rensavik.calls.CallManagerFactory
import com.pelritec.rensavik.calls.SupportCallStateManager
import com.pelritec.rensavik.data.model.CallSession
import com.pelritec.rensavik.screenshot
import com.pelritec.rensavik.ui.chat.ChatScreenVoyager
import com.pelritec.rensavik.waitFor
import com.pelritec.rensavik.waitGone
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/** Agent-initiated calls ring in the running app; the chat's call button opens the call screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class CallsTest {
    /**
     * Order 0 puts the providers in place before the compose rule launches MainActivity.
     */
    @get:Rule(order = 0) val providers = ProvidersRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun sessions() = FirebaseFirestore.getInstance(FirebaseApp.getInstance(), "support-db").collection("callSessions")

    private fun startWithAppId(appId: String?) {
        // Waiting for the button means the app has finished its own start-up before the SDK is
        // initialized again.
        rule.waitFor(hasContentDescription("Audio Call"))
        // as a host app configured with an Agora app id would initialize the SDK
        runBlocking { SdkInitializer.initialize(SdkInitializer.userId, SdkInitializer.userName, agoraAppId = appId) }
    }

    private fun ring(id: String) = rule.runOnUiThread {
        sessions().document(id).set(mapOf("customerId" to SdkInitializer.userId, "initiatorType" to "agent",
            "status" to "ringing", "channelName" to "channel-$id"))
    }

    private fun status(id: String): Any? {
        var status: Any? = null
        // Reads the task's result right after get() on the UI thread, so it relies on that task
        // being complete by then.
        rule.runOnUiThread { status = sessions().document(id).get().result.get("status") }
        return status
    }

    @Test fun ringAcceptMinimizeMaximizeEnd() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every player gets a 30 s length and no preparation delay, so the ringtone can reach
        // STARTED.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        // Collects each player the app creates, so the ringtone's state can be checked.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        startWithAppId("test-app-id")
        ring("call-accept")
        rule.waitFor(hasText("Accept"))
        rule.onNodeWithText("Incoming voice call").assertIsDisplayed()
        // Ringing must start a player, and after Accept no player may stay started.
        rule.waitUntil(10_000) { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        rule.onNodeWithText("Accept").performClick()
        rule.waitFor(hasContentDescription("Mute"))
        assertEquals("accepted", status("call-accept"))
        rule.waitUntil(10_000) { players.none { it.state == ShadowMediaPlayer.State.STARTED } }

        // Minimizing keeps the call running in a bar showing Maximize while the chat's Audio Call
        // button shows again. End call from the minimized state then removes the bar.
        rule.onNodeWithContentDescription("Minimize").performClick()
        rule.waitFor(hasContentDescription("Maximize"))
        rule.onNodeWithContentDescription("Audio Call").assertIsDisplayed()
        rule.onNodeWithContentDescription("Maximize").performClick()
        rule.waitFor(hasContentDescription("Mute"))
        rule.onNodeWithContentDescription("Minimize").performClick()
        rule.waitFor(hasContentDescription("Maximize"))
        rule.onNodeWithContentDescription("End call").performClick()
        rule.waitGone(hasContentDescription("Maximize"))
    }

    @Test fun rejectStoresStatusAndCloses() {
        // There is no app id here, yet rejecting still writes "rejected" and closes the ringing
        // screen.
        startWithAppId(null)
        ring("call-reject")
        rule.waitFor(hasText("Reject"))
        rule.onNodeWithText("Reject").performClick()
        rule.waitGone(hasText("Reject"))
        assertEquals("rejected", status("call-reject"))
    }

    /** Shows [screens] in a navigator as App does, in place of the running App. */
    private fun show(vararg screens: Screen) = rule.runOnUiThread {
        // A new Navigator with the given back stack, whose last screen is shown first.
        rule.activity.setContent { Navigator(screens.toList()) { SlideTransition(it) } }
    }

    @Test fun chatWithOnlyATicketInitiatesTheCall() {
        startWithAppId("test-app-id")
        show(ChatScreenVoyager(ticketId = "T-only"))
        val printed = ByteArrayOutputStream()
        val console = System.out
        // Swaps System.out for a buffer so the printed failure can be awaited. The finally block
        // restores the console even when the wait times out.
        System.setOut(PrintStream(printed, true))
        try {
            rule.onNodeWithContentDescription("Audio Call").performClick()
            rule.waitFor(hasContentDescription("End call"))
            // the disabled manager refuses the call, and that is reported
            rule.waitUntil(10_000) { "Call initiation failed: Call feature is disabled" in printed.toString() }
        } finally {
            System.setOut(console)
        }
    }

    @Test fun endingTheCallCompletesAfterTheScreenCloses() {
        startWithAppId("test-app-id")
        var ended = false
        // Delegates everything to a manager built with a null app id, overriding only endCall so
        // that it finishes 500 ms later.
        val manager = object : CallManager by CallManagerFactory.create(null, CoroutineScope(Dispatchers.Main)) {
            override suspend fun endCall(callSessionId: String): Result<Unit> {
                delay(500)
                ended = true
                return Result.success(Unit)
            }
        }
        SupportCallStateManager.setCallManager(manager)
        // The chat sits under the call screen, so ending the call pops back to it.
        show(ChatScreenVoyager(), CallScreenVoyager(CallSession(id = "call-end", customerId = SdkInitializer.userId)))
        rule.waitFor(hasContentDescription("End call"))
        rule.onNodeWithContentDescription("End call").performClick()
        rule.waitGone(hasContentDescription("End call"))
        // Each check advances the main looper's clock by 100 ms, so the delay on Dispatchers.Main
        // can elapse after the screen is gone.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); ended }
    }

    @Test fun chatCallButtonOpensCallScreen() {
        startWithAppId("test-app-id")
        rule.onNodeWithContentDescription("Audio Call").performClick()
        rule.waitFor(hasContentDescription("End call"))
        // With an app id, the button goes straight to the outgoing call screen.
        rule.onNodeWithText("Calling...").assertIsDisplayed()
        rule.screenshot("call-screen")
        rule.onNodeWithContentDescription("End call").performClick()
        rule.waitGone(hasContentDescription("End call"))
    }
}
