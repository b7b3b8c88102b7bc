/*
 * Plays the agent's side by writing tickets, conversations and messages straight into the support
 * database while MainActivity runs the customer's chat. It then checks the screen and the
 * documents the app writes back. openConversation() must run first: it waits for the chat and
 * creates ticket T1 and conversation customer-001. message() and media() add messages under that
 * conversation, upload() places files in Firebase Storage and returns their URLs, and read(),
 * stored(), count() and shows() inspect Firestore, the semantics tree and screenshot pixels.
 */
package com.pelritec.rensavik.ui.chat

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.google.firebase.storage.FirebaseStorage
import com.pelritec.rensavik.MainActivity
import com.pelritec.rensavik.ProvidersRule
import com.pelritec.rensavik.FreshChatRule
import com.pelritec.rensavik.screenshot
import com.pelritec.rensavik.waitFor
import com.pelritec.rensavik.supportDb
import com.pelritec.rensavik.ui.theme.SdkColors
import com.pelritec.rensavik.utils.AndroidMediaCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlin.math.abs

/** Reply, pin, the solve confirmation, every bubble kind and opening received media, run in the started app; the test plays the agent through Firestore. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class BubblesTest {
    @get:Rule(order = 0) val providers = ProvidersRule()
    @get:Rule(order = 1) val fresh = FreshChatRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private val conv = "conversations/customer-001"
    /**
     * Message timestamps are offsets from this moment, so their order fixes the list order.
     */
    private val now = System.currentTimeMillis()
    /**
     * Makes upload names unique per test instance.
     */
    private val run = System.nanoTime()

    /**
     * Counts nodes currently in the semantics tree, so rows the lazy list has not composed are not
     * counted.
     */
    private fun count(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().size
    private fun read(path: String): Map<String, Any?> {
        var data: Map<String, Any?>? = null
        // Reads the task's result right after get(), relying on it being complete on the UI
        // thread. A missing document yields an empty map.
        rule.runOnUiThread { data = supportDb().document(path).get().result.data }
        return data ?: emptyMap()
    }

    private fun stored(text: String): Map<String, Any?>? {
        var found: Map<String, Any?>? = null
        // A snapshot listener plus an idle of the main looper gets the current match without
        // blocking. The listener is removed before returning, and null means no message with that
        // text exists yet.
        val registration = supportDb().collection("$conv/messages").whereEqualTo("message", text)
            .addSnapshotListener { snapshot, _ -> found = snapshot?.documents?.firstOrNull()?.data }
        shadowOf(Looper.getMainLooper()).idle()
        registration.remove()
        return found
    }

    /** The customer's existing conversation on ticket T1, as the backend holds it after the first message. */
    private fun openConversation() {
        rule.waitFor(hasContentDescription("Back"))
        rule.runOnUiThread {
            supportDb().document("tickets/T1").set(mapOf("status" to "open", "customerId" to "customer-001"))
            supportDb().document(conv).set(mapOf("ticketId" to "T1", "customerId" to "customer-001", "status" to "active"))
        }
    }

    private fun message(id: String, text: String, at: Long, fromAgent: Boolean = true, extra: Map<String, Any?> = emptyMap()) =
        rule.runOnUiThread {
            // Agent messages come from agent-1 named Alice and customer ones from customer-001
            // named Me, and both use the same field set.
            val sender = if (fromAgent) "agent" else "customer"
            // The extra map is added last, so its keys replace the defaults, for example
            // messageType or type.
            supportDb().document("$conv/messages/$id").set(mapOf(
                "conversationId" to "customer-001", "ticketId" to "T1", "senderId" to if (fromAgent) "agent-1" else "customer-001",
                "senderType" to sender, "senderName" to if (fromAgent) "Alice" else "Me", "type" to sender,
                "message" to text, "messageType" to "text", "createdAt" to at) + extra)
        }

    /**
     * A media message has empty text and one attachment whose type matches messageType.
     */
    private fun media(id: String, kind: String, url: String, name: String, at: Long) = message(id, "", at, extra = mapOf(
        "messageType" to kind, "attachments" to listOf(mapOf("id" to "att-$id", "type" to kind, "url" to url, "fileName" to name))))

    /** Uploads bytes through the Storage stand-in, as the agent's console would, and returns the download URL. */
    private fun upload(name: String, bytes: ByteArray): String {
        val file = File(rule.activity.cacheDir, name).apply { writeBytes(bytes) }
        val ref = FirebaseStorage.getInstance().reference.child("supportTickets/T1/$name")
        val task = ref.putFile(Uri.fromFile(file))
        // Polls for completion through the compose rule, then reads downloadUrl's result directly.
        rule.waitUntil(10_000) { task.isComplete }
        return ref.downloadUrl.result.toString()
    }

    private fun png(color: Int): ByteArray = ByteArrayOutputStream().also {
        // A 64x64 image filled with one color, so any pixel of it shows that color.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun shot(name: String): Bitmap = rule.screenshot(name).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /** Whether the screen shows [color] inside the node's bounds. */
    private fun shows(m: SemanticsMatcher, color: Color, name: String): Boolean {
        val r = rule.onAllNodes(m)[0].fetchSemanticsNode().boundsInWindow
        val bitmap = shot(name)
        val want = color.toArgb()
        return (r.left.toInt() until r.right.toInt()).any { x -> (r.top.toInt() until r.bottom.toInt()).any { y ->
            val p = bitmap.getPixel(x, y)
            // Compares red, green and blue (bits 16, 8 and 0) within 7 each and ignores alpha. For
            // Color(0xFFFF9800), a pixel needs red 248 to 255, green 145 to 159 and blue 0 to 7.
            listOf(16, 8, 0).all { abs((p shr it and 255) - (want shr it and 255)) < 8 }
        } }
    }

    @Test fun swipeToReplyQuotesAndTapScrollsToOriginal() {
        openConversation()
        message("orig", "How can I help?", now - 60_000)
        rule.waitFor(hasText("How can I help?"))
        // Dragging right by 390 px from just inside the bubble's left edge starts a reply to it.
        rule.onNodeWithText("How can I help?").performTouchInput { swipeRight(left + 10f, left + 400f) }
        rule.waitFor(hasContentDescription("Cancel Reply"))
        assertEquals(2, count(hasText("How can I help?")))   // the original and the quote above the input
        // Fifteen agent messages dated now-49 s to now-35 s, all newer than the original at now-60
        // s, push it out of view.
        for (i in 1..15) message("filler$i", "Filler $i", now - 50_000 + i * 1000)
        rule.waitFor(hasText("Filler 15"))
        rule.onNodeWithTag("message_input").performTextInput("Sure thing")
        rule.onNodeWithContentDescription("Send").performClick()

        rule.waitFor(hasText("Sure thing"))
        rule.waitUntil(10_000) { stored("Sure thing") != null }
        // The sent document links back to the quoted message by id.
        assertEquals("orig", stored("Sure thing")!!["replyToMessageId"])
        // the original is scrolled away; the only quote left is in the sent bubble
        assertEquals(1, count(hasText("How can I help?")))
        rule.screenshot("reply-sent")

        // Tapping the quote inside the sent bubble scrolls the list back to the original.
        rule.onNodeWithText("How can I help?").performClick()
        rule.waitFor(hasText("Filler 1"))
        // At the original, only one copy is composed and the sent reply has left the screen.
        rule.waitUntil(10_000) { count(hasText("How can I help?")) == 1 && count(hasText("Sure thing")) == 0 }
        rule.onNodeWithText("How can I help?").assertIsDisplayed()
        // the original's row is tinted with the accent beside its bubble
        val row = rule.onNodeWithText("How can I help?").fetchSemanticsNode().boundsInWindow
        // Samples the row at four fifths of the width, right of the incoming bubble, on the row's
        // center line.
        val p = shot("reply-highlight").let { it.getPixel(it.width * 4 / 5, row.center.y.toInt()) }
        // Green must exceed red by more than 20 in that pixel.
        assertTrue((p shr 8 and 255) - (p shr 16 and 255) > 20)
    }

    @Test fun longPressPinsAndUnpins() {
        openConversation()
        message("pin-me", "Pin this", now)
        rule.waitFor(hasText("Pin this"))
        rule.onNodeWithText("Pin this").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Pin").performClick()
        // Pinning adds the id to the conversation's pinnedMessageIds and sets isPinned on the
        // message.
        rule.waitUntil(10_000) { read(conv)["pinnedMessageIds"] == listOf("pin-me") }
        assertEquals(true, read("$conv/messages/pin-me")["isPinned"])

        rule.onNodeWithText("Pin this").performTouchInput { longClick() }
        rule.waitFor(hasContentDescription("Unpin"))
        rule.onNodeWithContentDescription("Unpin").performClick()
        // Unpinning leaves an empty list rather than removing the field.
        rule.waitUntil(10_000) { read(conv)["pinnedMessageIds"] == emptyList<String>() }
        assertEquals(false, read("$conv/messages/pin-me")["isPinned"])
    }

    @Test fun solveConfirmationYesClosesTicket() {
        openConversation()
        // This exact text is shown as the solved prompt with Yes and No, instead of a plain
        // bubble.
        message("solve", "[TICKET_SOLVE_CONFIRMATION]", now)
        rule.waitFor(hasText("Yes"))
        rule.onNodeWithText("Is this issue solved?").assertIsDisplayed()
        rule.onNodeWithText("No").assertIsDisplayed()
        rule.onNodeWithText("Yes").performClick()
        // Yes closes ticket T1, and the buttons then give way to a confirmation line.
        rule.waitUntil(10_000) { read("tickets/T1")["status"] == "closed" }
        rule.waitFor(hasText("You marked this as solved"))
        assertEquals(0, count(hasText("Yes")))
        rule.screenshot("solve-confirmation")
    }

    @Test fun everyKindRendersInItsBubble() {
        openConversation()
        val image = upload("photo-$run.png", png(android.graphics.Color.rgb(255, 152, 0)))
        // The video and voice bytes are arbitrary; only their URLs matter to the shadows below.
        val video = upload("clip-$run.mp4", ByteArray(2048) { it.toByte() })
        val voice = upload("voice-$run.m4a", ByteArray(2048) { it.toByte() })
        // Robolectric has no decoders: the host hands out the video's frame and the voice note's length
        ShadowMediaMetadataRetriever.addFrame(video, 1, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLUE) })
        // Every player reports 65 000 ms, which the voice bubble shows as 1:05.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(65_000, 0) }
        message("sys", "Alice joined the conversation", now - 9000, extra = mapOf("type" to "system"))
        media("img", "image", image, "photo.png", now - 8000)
        media("vid", "video", video, "clip.mp4", now - 7000)
        // Nothing is served at this URL, so the document stays in its download state.
        media("doc", "document", "http://127.0.0.1:9/none/report.pdf", "report.pdf", now - 6000)
        media("voc", "voice", voice, "voice.m4a", now - 5000)
        // Dated between the system message and the image, and quoted by the customer's reply
        // below.
        message("ask", "Here are the files", now - 8500)
        message("mine", "Thanks!", now - 4000, fromAgent = false, extra = mapOf("replyToMessageId" to "ask",
            "replyToContent" to "Here are the files", "replyToSenderName" to "Alice", "replyToSenderId" to "agent-1"))

        rule.waitFor(hasText("Thanks!"))
        rule.onNodeWithText("Here are the files").assertIsDisplayed()   // the quote
        // The customer's own message has no status map, so it carries the Sent icon.
        rule.onNodeWithContentDescription("Sent").assertIsDisplayed()
        rule.waitFor(hasText("1:05"))                 // voice length from the player
        rule.onNodeWithContentDescription("Play").performClick()
        rule.waitFor(hasContentDescription("Pause"))
        rule.waitUntil(10_000) {   // the player's clock runs on; the elapsed time replaces the length
            // Each check advances the paused main looper by 500 ms so the player's position moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            count(hasText("1:05")) == 0
        }
        rule.onNodeWithText("report.pdf").assertIsDisplayed()
        rule.onNodeWithText("Tap to download").assertIsDisplayed()
        rule.screenshot("bubbles-text-document-voice")
        // The system message is the oldest, so scrolling to it brings the image and video rows
        // into view.
        rule.onNodeWithTag("message_list").performScrollToNode(hasText("Alice joined the conversation"))
        rule.waitFor(hasContentDescription("Download Video"))
        rule.waitUntil(10_000) { count(hasContentDescription("Video Thumbnail")) == 1 }
        rule.waitFor(hasContentDescription("Photo"))
        // Retries until the loaded photo's orange pixels appear within its bounds.
        rule.waitUntil(10_000) { shows(hasContentDescription("Photo"), Color(0xFFFF9800), "bubbles-system-image-video") }
    }

    @Test fun statusIconAndDocumentIconFollowTheirRules() {
        openConversation()
        message("s1", "Sent one", now - 3000, fromAgent = false)
        // deliveredAt alone gives Delivered, adding readAt gives Read, and no status gives Sent.
        message("s2", "Delivered one", now - 2000, fromAgent = false, extra = mapOf("status" to mapOf("deliveredAt" to now)))
        message("s3", "Read one", now - 1000, fromAgent = false, extra = mapOf("status" to mapOf("deliveredAt" to now, "readAt" to now)))
        rule.waitFor(hasContentDescription("Read"))
        assertEquals(1, count(hasContentDescription("Sent")))
        assertEquals(1, count(hasContentDescription("Delivered")))
        // Only the Read icon is drawn in the read-receipt color.
        assertTrue(shows(hasContentDescription("Read"), SdkColors.readReceiptColor, "status-icons"))
        assertFalse(shows(hasContentDescription("Delivered"), SdkColors.readReceiptColor, "status-icons"))

        val kinds = listOf("pdf" to SdkColors.documentPdf, "xlsx" to SdkColors.documentSpreadsheet, "docx" to SdkColors.documentText)
        // Dated now+i, so the three follow the status messages in order; each icon is named by its
        // extension.
        kinds.forEachIndexed { i, (ext, _) ->
            message("d$i", "", now + i, fromAgent = false, extra = mapOf("messageType" to "document",
                "attachments" to listOf(mapOf("id" to "a$i", "type" to "document", "url" to "/tmp/f$i.$ext", "fileName" to "file.$ext"))))
        }
        rule.waitFor(hasContentDescription("docx"))
        // The extension is the failure message, naming which icon lacked its color.
        for ((ext, color) in kinds) assertTrue(ext, shows(hasContentDescription(ext), color, "document-icons"))
    }

    @Test fun receivedMediaDownloadsOnFirstTapAndOpensOnSecond() {
        openConversation()
        val doc = upload("guide-$run.pdf", "%PDF-1.4 guide".toByteArray())
        val video = upload("tour-$run.mp4", ByteArray(4096) { it.toByte() })
        val image = upload("shot-$run.png", png(android.graphics.Color.GREEN))
        media("d", "document", doc, "guide.pdf", now - 3000)
        media("v", "video", video, "tour.mp4", now - 2000)
        media("i", "image", image, "shot.png", now - 1000)
        rule.waitFor(hasText("Tap to download"))
        // The shadow records each activity the app starts; nextStartedActivity removes and returns
        // the oldest one, or null if there is none.
        val activity = shadowOf(rule.activity)

        fun opens(mime: String) {
            val chooser = activity.nextStartedActivity
            // The app starts a chooser that wraps the real ACTION_VIEW intent in EXTRA_INTENT.
            val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(mime, view.type)
            // The file is shared through the app's provider from the media cache, not by its
            // download URL.
            assertTrue(view.data.toString(), view.data.toString().startsWith("content://com.pelritec.rensavik.provider/cache/media_cache/"))
        }

        rule.onNodeWithText("guide.pdf").performClick()
        rule.waitFor(hasContentDescription("pdf"))
        // The first tap only downloads, so nothing may be launched yet.
        assertNull(activity.nextStartedActivity)
        rule.onNodeWithText("guide.pdf").performClick()
        opens("application/pdf")

        rule.onNodeWithContentDescription("Download Video").performClick()
        rule.waitFor(hasContentDescription("Play Video"))
        assertNull(activity.nextStartedActivity)
        rule.onNodeWithContentDescription("Play Video").performClick()
        opens("video/mp4")

        rule.waitFor(hasContentDescription("Photo"))   // named once loaded
        rule.onNodeWithContentDescription("Photo").performClick()
        // Waits until the image's URL maps to a cached file before the second tap.
        rule.waitUntil(10_000) { AndroidMediaCache.getInstance(rule.activity).getCachedPath(image) != null }
        rule.waitForIdle()
        assertNull(activity.nextStartedActivity)
        rule.onNodeWithContentDescription("Photo").performClick()
        opens("image/png")
    }
}
