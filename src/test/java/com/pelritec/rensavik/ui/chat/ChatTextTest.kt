/*
 * Drives MainActivity's chat screen under Robolectric as a user would, and checks both what
 * appears on screen and what lands in the support database. The three rules apply in order, so
 * ProvidersRule wraps FreshChatRule, which wraps the compose rule that launches the activity.
 * Helpers read documents and collections from supportDb() and write to it on the UI thread to play
 * the agent console's part. Every test first calls start(), then waits on semantics matchers
 * before it acts. Screenshots are saved by name through rule.screenshot.
 */
package com.pelritec.rensavik.ui.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.pelritec.rensavik.FreshChatRule
import com.pelritec.rensavik.MainActivity
import com.pelritec.rensavik.ProvidersRule
import com.pelritec.rensavik.SdkInitializer
import com.pelritec.rensavik.screenshot
import com.pelritec.rensavik.waitFor
import com.pelritec.rensavik.waitGone
import com.pelritec.rensavik.supportDb
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream
import java.util.Date

/** Sending, receiving, history, the language choice, the coming-soon snackbars and back, run from MainActivity as a user runs them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class ChatTextTest {
    /**
     * The lowest order is the outermost rule, so this one is set up before, and torn down after,
     * the other two and the activity launch.
     */
    @get:Rule(order = 0) val providers = ProvidersRule()
    @get:Rule(order = 1) val fresh = FreshChatRule()
    /**
     * Launches MainActivity inside the two outer rules and is the handle for node queries, waits,
     * runOnUiThread and the activity itself.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Document path of the customer's conversation; its messages live in the messages
     * subcollection under it, as the paths below build them.
     */
    private val conv = "conversations/customer-001"

    /**
     * The Back button being present is the sign that the chat screen has composed, so each test
     * calls this before it interacts.
     */
    private fun start() = rule.waitFor(hasContentDescription("Back"))

    /**
     * Reads the snapshot straight from the Task's result, with no wait on the Task.
     */
    private fun doc(path: String): DocumentSnapshot = supportDb().document(path).get().result
    /**
     * set replaces the whole document with data, while update below changes only the named fields
     * and accepts dotted paths such as status.readAt.
     */
    private fun set(path: String, data: Map<String, Any?>) = rule.runOnUiThread { supportDb().document(path).set(data) }
    private fun update(path: String, data: Map<String, Any?>) = rule.runOnUiThread { supportDb().document(path).update(data) }

    /** The documents now in a collection, through a one-shot snapshot listener. */
    private fun docs(path: String): List<DocumentSnapshot> {
        var result = emptyList<DocumentSnapshot>()
        // The listener keeps the last snapshot it is given; s!! expects the listener never to be
        // called with an error.
        val registration = supportDb().collection(path).addSnapshotListener { s, _ -> result = s!!.documents }
        // Idling the main looper runs the posted listener callback before the registration is
        // removed; without it, result would still be the empty list.
        shadowOf(Looper.getMainLooper()).idle()
        registration.remove()
        return result
    }

    /** The message list's index of a message id, -1 while it is not in the list (on screen or not). */
    private fun listIndexOf(key: String) =
        rule.onNodeWithTag("message_list").fetchSemanticsNode().config[SemanticsProperties.IndexForKey](key)

    /** The activity's screenshot with the open dialog's window drawn centred over it (the dialog is a window of its own). */
    private fun screenshotWithDialog(name: String) {
        // The latest dialog is the one the test just opened; it comes second in the list, so it is
        // drawn after the activity and lands on top.
        val views = listOf(rule.activity.window.decorView, ShadowDialog.getLatestDialog().window!!.decorView)
        // The bitmap takes the activity window's size, and each view is offset by half the size
        // difference on each axis; for example, a 600-pixel-wide dialog over an 800-pixel window
        // starts at x = 100.
        val shot = Bitmap.createBitmap(views[0].width, views[0].height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread {
            views.forEach { v -> Canvas(shot).apply { translate((shot.width - v.width) / 2f, (shot.height - v.height) / 2f); v.draw(this) } }
        }
        // PNG is lossless, so the quality argument of 100 does not change the output.
        FileOutputStream(rule.screenshot(name)).use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun send(text: String) {
        // Types into the field tagged message_input and presses Send; callers then wait for the
        // bubble or the stored document themselves.
        rule.onNodeWithTag("message_input").performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    /** A message as the agent console stores it. */
    private fun agentMessage(id: String, text: String, at: Long) = set("$conv/messages/$id", mapOf(
        "conversationId" to "customer-001", "ticketId" to "ticket-1", "senderId" to "agent-7",
        "senderType" to "agent", "senderName" to "Alice Agent", "type" to "agent", "message" to text,
        "messageType" to "text", "createdAt" to Timestamp(Date(at)), "status" to mapOf("sentAt" to Timestamp(Date(at)))))

    /**
     * Checks the first message, the second message and a message after the case was closed: first
     * an empty send must write nothing, then one ticket is created, and later that same ticket is
     * reopened.
     */
    @Test fun sendTextCreatesTicketAndReopens() {
        start()
        rule.onNodeWithContentDescription("Send").performClick()
        // Both the tickets collection and the conversation's messages must still be empty after
        // pressing Send with no text.
        assertTrue("an empty text must not send", docs("tickets").isEmpty() && docs("$conv/messages").isEmpty())

        send("Hello support")
        rule.waitFor(hasText("Hello support"))
        // The stored copy can lag behind the bubble, so this polls; each poll of docs idles the
        // main looper.
        rule.waitUntil(10_000) { docs("$conv/messages").size == 1 }
        // The conversation document is where the created ticket's id is recorded, and the first
        // message must carry the same id.
        val ticketId = doc(conv).getString("ticketId")!!
        assertEquals("open", doc("tickets/$ticketId").get("status"))
        assertEquals("customer-001", doc("tickets/$ticketId").get("primaryConversationId"))
        val first = docs("$conv/messages").single()
        assertEquals(ticketId, first.get("ticketId"))
        rule.waitFor(hasContentDescription("Sent"))
        // the bubble shows the feed's copy: the agent's read turns its icon to Read
        update("$conv/messages/${first.id}", mapOf("status.readAt" to Timestamp.now()))
        rule.waitFor(hasContentDescription("Read"))

        send("Second message")
        rule.waitUntil(10_000) { docs("$conv/messages").size == 2 }
        rule.waitFor(hasText("Second message"))
        // The second message goes to the existing ticket, so the tickets collection still holds
        // exactly one document.
        assertEquals(1, docs("tickets").size)

        // the agent closes the conversation and resolves the ticket; the next message reopens both
        update(conv, mapOf("status" to "closed", "currentAgentId" to "agent-7"))
        // Both the conversation and the ticket are now closed, and the next send has to reopen
        // each of them.
        update("tickets/$ticketId", mapOf("status" to "resolved"))
        send("Still broken")
        // Reopening happens asynchronously, so the test waits on the ticket's status before it
        // checks the conversation and the counter.
        rule.waitUntil(10_000) { doc("tickets/$ticketId").get("status") == "open" }
        assertEquals("active", doc(conv).get("status"))
        assertEquals(null, doc(conv).get("currentAgentId"))
        // Integers come back from Firestore as Long, which is why the expected value is 1L and not
        // 1.
        assertEquals(1L, doc("tickets/$ticketId").get("reopenedCount"))
        assertEquals(1, docs("tickets").size)
        rule.waitFor(hasText("Still broken"))
        rule.screenshot("send-text")
    }

    /**
     * Seeds an online agent and a conversation assigned to that agent, then posts an agent message
     * shaped as the agent console stores it.
     */
    @Test fun agentMessageAppearsIsReadAndAgentShows() {
        start()
        set("agents/agent-7", mapOf("name" to "Alice Agent", "status" to mapOf("online" to true)))
        set(conv, mapOf("ticketId" to "ticket-1", "status" to "active", "currentAgentId" to "agent-7"))
        agentMessage("agent-msg-1", "Hi, how can I help?", System.currentTimeMillis())
        rule.waitFor(hasText("Hi, how can I help?"))
        // Showing the agent's message makes the app stamp status.readBy.customer with a Timestamp;
        // the dotted path reaches into the nested status map.
        rule.waitUntil(10_000) { doc("$conv/messages/agent-msg-1").get("status.readBy.customer") is Timestamp }
        rule.waitFor(hasText("Alice Agent"))
        // The header shows the assigned agent's name and reads the Online label from
        // status.online.
        rule.onNodeWithText("Online").assertIsDisplayed()
        rule.screenshot("receive")

        // The update replaces the whole status map, setting online to false and adding a
        // heartbeat, so the header switches to a "Last seen at" line.
        update("agents/agent-7", mapOf("status" to mapOf("online" to false, "lastHeartbeat" to Timestamp.now())))
        rule.waitFor(hasText("Last seen at", substring = true))
    }

    @Test fun historyLoadsOlderPageAtTheTop() {
        start()
        set(conv, mapOf("ticketId" to "ticket-1", "status" to "active"))
        // The base is one hour ago and the messages are one minute apart, so history-01 is 59
        // minutes old and history-25 is 35 minutes old; all of them are in the past.
        val base = System.currentTimeMillis() - 60 * 60_000
        for (i in 1..25) agentMessage("history-%02d".format(i), "History %02d".format(i), base + i * 60_000L)
        // the customer opens the app on a conversation that already has 25 messages
        rule.activityRule.scenario.recreate()
        // After recreate the screen composes again, so the Back wait has to run a second time.
        start()
        rule.waitFor(hasText("History 25"))
        // Only the newest 20 of the 25 messages load first, which is history-06 through
        // history-25; history-05 has index -1 until older history is paged in.
        assertTrue(listIndexOf("history-06") >= 0)
        assertEquals("older than the newest 20 before scrolling", -1, listIndexOf("history-05"))

        // Each swipe down pulls the list toward its top and the older messages; the swipes stop
        // once history-01 is in the list, with at most ten swipes.
        repeat(10) { if (listIndexOf("history-01") < 0) rule.onNodeWithTag("message_list").performTouchInput { swipeDown() } }
        rule.waitUntil(10_000) { listIndexOf("history-01") >= 0 }
        // A message being in the list does not mean it is on screen, so the test scrolls to the
        // node before it asserts that the node is displayed.
        rule.onNodeWithTag("message_list").performScrollToNode(hasText("History 01"))
        rule.onNodeWithText("History 01").assertIsDisplayed()
        rule.screenshot("history")
    }

    @Test fun languageChoiceIsSaved() {
        start()
        set(conv, mapOf("ticketId" to "ticket-1", "status" to "active", "preferredLanguage" to "en"))
        rule.onNodeWithContentDescription("Switch Language").performClick()
        rule.waitFor(hasText("Select Language"))
        screenshotWithDialog("language")
        rule.onNodeWithText("Arabic").performClick()
        rule.waitGone(hasText("Select Language"))
        // The choice is saved both on the conversation document and in
        // SdkInitializer.preferredLanguage, in each case as the code "ar" for Arabic.
        assertEquals("ar", doc(conv).get("preferredLanguage"))
        assertEquals("ar", SdkInitializer.preferredLanguage)
    }

    /**
     * Each of the three buttons shows its own snackbar, and Close must dismiss it before the next
     * button is pressed.
     */
    @Test fun comingSoonSnackbars() {
        start()
        for ((button, text) in listOf("Sticker" to "Sticker feature coming soon",
            "Video Share" to "Video share feature coming soon", "Audio Call" to "Call feature coming soon")) {
            rule.onNodeWithContentDescription(button).performClick()
            rule.waitFor(hasText(text))
            // The file name comes from the button's label; for example, "Video Share" becomes
            // coming-soon-video-share.
            rule.screenshot("coming-soon-" + button.replace(" ", "-").lowercase())
            rule.onNodeWithText("Close").performClick()
            rule.waitGone(hasText(text))
        }
    }

    @Test fun backPopsPushedScreenThenExitsAtRoot() {
        start()
        // With an agoraAppId set, Audio Call opens a call screen with an End call button, not the
        // snackbar that the coming-soon test expects.
        runBlocking { SdkInitializer.initialize(SdkInitializer.userId, SdkInitializer.userName, agoraAppId = "test-app-id") }
        rule.onNodeWithContentDescription("Audio Call").performClick()
        rule.waitFor(hasContentDescription("End call"))
        // System back pops only the pushed call screen; the chat remains and the activity must not
        // be finishing.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitGone(hasContentDescription("End call"))
        rule.waitFor(hasTestTag("message_input"))
        rule.screenshot("back")
        assertFalse(rule.activity.isFinishing)

        // At the root of the navigation, the Back button finishes the activity.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitUntil(10_000) { rule.activity.isFinishing }
    }
}
