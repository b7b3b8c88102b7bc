package com.pelritec.rensavik.ui.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import com.pelritec.rensavik.FreshChatRule
import com.pelritec.rensavik.MainActivity
import com.pelritec.rensavik.ProvidersRule
import com.pelritec.rensavik.screenshot
import com.pelritec.rensavik.supportDb
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

/** Sending a picked file, a camera photo and a voice note from the running app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class MediaTest {
    private companion object { const val PHOTO_COLOR = 0xFF3366CC.toInt() }

    @get:Rule(order = 0) val providers = ProvidersRule()
    @get:Rule(order = 1) val fresh = FreshChatRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    // The test drives the main thread as a device runs it: posted work, then a frame, in turn
    @Before fun driveFramesByHand() { rule.mainClock.autoAdvance = false }
    private fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        rule.mainClock.advanceTimeByFrame()
    }
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { step(); condition() }
    private fun waitFor(m: SemanticsMatcher) = until { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(m: SemanticsMatcher) = until { rule.onAllNodes(m).fetchSemanticsNodes().isEmpty() }

    private fun menu(vararg items: String) {
        waitFor(hasContentDescription("Attach"))
        rule.onNodeWithContentDescription("Attach").performClick()
        items.forEach { waitFor(hasText(it)); rule.onNodeWithText(it).performClick() }
    }

    /** The intent the app started for a result (picker or camera). */
    private fun started(): Intent {
        until { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        return shadowOf(rule.activity).peekNextStartedActivityForResult().intent
    }

    /** Answers it as the picker or camera app would. */
    private fun answer(data: Intent?) {
        val intent = started().also { shadowOf(rule.activity).nextStartedActivityForResult }
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(intent, Activity.RESULT_OK, data) }
    }

    /** The only stored message, once its attachment carries the uploaded file's URL. */
    private fun storedMedia(): DocumentSnapshot {
        var found: DocumentSnapshot? = null
        lateinit var registration: ListenerRegistration
        rule.runOnUiThread {
            registration = supportDb().collection("conversations/customer-001/messages").addSnapshotListener { s, _ ->
                found = s?.documents?.singleOrNull()?.takeIf { attachment(it)["url"].toString().startsWith("http") }
            }
        }
        until { found != null }
        registration.remove()
        return found!!
    }

    private fun attachment(doc: DocumentSnapshot) = (doc.get("attachments") as? List<*>)?.firstOrNull() as? Map<*, *> ?: emptyMap<Any, Any>()

    /** The uploaded object lies under supportTickets/{ticketId}/NAME and holds the sent bytes. */
    private fun assertUploaded(doc: DocumentSnapshot, name: String, bytes: ByteArray) {
        val url = attachment(doc)["url"] as String
        assertTrue(url, url.contains("supportTickets%2F${doc.getString("ticketId")}%2F$name"))
        assertArrayEquals(bytes, URL(url).readBytes())
    }

    private fun png(file: File) = file.apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(PHOTO_COLOR) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The colour drawn at the centre of the image described so (null while it is not shown). */
    private fun pixelOf(description: String): Int? {
        val node = rule.onAllNodes(hasContentDescription(description), useUnmergedTree = true).fetchSemanticsNodes().singleOrNull()
        val centre = node?.boundsInRoot?.center ?: return null
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(centre.x.toInt(), centre.y.toInt())
    }

    @Test fun pickCancelThenSendDocumentWithCaption() {
        // Gallery → confirmation → Cancel returns to the chat and sends nothing
        menu("Gallery")
        answer(Intent().setData(Uri.fromFile(png(File(rule.activity.cacheDir, "beach.png")))))
        until { pixelOf("Captured photo") == PHOTO_COLOR }
        rule.onNodeWithContentDescription("Cancel").performClick()
        waitFor(hasTestTag("message_input"))

        val report = File(rule.activity.cacheDir, "report.pdf").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        menu("Document")
        answer(Intent().setData(Uri.fromFile(report)))
        waitFor(hasText("report.pdf"))
        rule.onNode(hasSetTextAction()).performTextInput("Quarterly report")
        rule.screenshot("media_confirm_document")

        // The bubble shows the upload overlay (clock and percentage) while the file goes up
        rule.onNodeWithContentDescription("Send").performClick()
        // A frame before the upload's completion is let in: a small file goes up in an instant
        rule.mainClock.advanceTimeByFrame()
        waitFor(hasContentDescription("Uploading"))
        rule.screenshot("media_document_uploading")

        val doc = storedMedia()
        assertEquals("Quarterly report", doc.getString("message"))
        assertEquals("document", doc.getString("messageType"))
        assertUploaded(doc, "report.pdf", report.readBytes())
        waitGone(hasContentDescription("Uploading"))
        rule.onNodeWithText("report.pdf").assertIsDisplayed()
        rule.screenshot("media_document_sent")
    }

    @Test fun cameraPhotoIsConfirmedAndSent() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        menu("Camera", "Photo")
        val capture = started()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The camera app writes the photo into the file behind EXTRA_OUTPUT
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val photo = png(File(rule.activity.cacheDir, output.lastPathSegment!!))
        answer(null)
        until { pixelOf("Captured photo") == PHOTO_COLOR }
        rule.screenshot("camera_confirm")
        rule.onNodeWithContentDescription("Send").performClick()

        val doc = storedMedia()
        assertEquals("image", doc.getString("messageType"))
        assertUploaded(doc, photo.name, photo.readBytes())
        waitGone(hasContentDescription("Uploading"))
        // The bubble shows the photo as downloaded from its URL
        until { pixelOf("Photo") == PHOTO_COLOR }
        rule.screenshot("camera_photo_sent")
    }

    /** A denied camera or microphone is not asked for again by itself, only when chosen again. */
    @Test fun deniedPermissionIsAskedAgainOnlyWhenChosenAgain() {
        fun denyThenChooseAgain(permission: String, choose: () -> Unit) {
            choose()
            until { shadowOf(rule.activity).lastRequestedPermission?.requestedPermissions?.contains(permission) == true }
            val asked = shadowOf(rule.activity).lastRequestedPermission
            // After a denial the device offers a rationale, which changes the permission's status
            shadowOf(rule.activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
            rule.runOnUiThread {
                rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            repeat(20) { step() }
            assertSame(asked, shadowOf(rule.activity).lastRequestedPermission)
            choose()
            until { shadowOf(rule.activity).lastRequestedPermission !== asked }
        }
        denyThenChooseAgain(Manifest.permission.CAMERA) { menu("Camera", "Photo") }
        denyThenChooseAgain(Manifest.permission.RECORD_AUDIO) {
            waitFor(hasContentDescription("Microphone"))
            rule.onNodeWithContentDescription("Microphone").performClick()
        }
    }

    @Test @Config(shadows = [RecordingMediaRecorder::class])
    fun voiceNoteIsRecordedSentAndPlayed() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Cancel drops the recording and brings the input row back
        waitFor(hasContentDescription("Microphone"))
        rule.onNodeWithContentDescription("Microphone").performClick()
        waitFor(hasText("0:01"))
        rule.onNodeWithContentDescription("Cancel").performClick()
        waitFor(hasTestTag("message_input"))

        rule.onNodeWithContentDescription("Microphone").performClick()
        waitFor(hasText("0:02"))
        rule.screenshot("voice_recording")
        // Pause holds the recorder as well as the timer; resume goes on recording
        rule.onNodeWithText("II").performClick()
        until { RecordingMediaRecorder.paused }
        rule.onNodeWithText("▶").performClick()
        until { !RecordingMediaRecorder.paused }
        rule.onNodeWithContentDescription("Send").performClick()

        val doc = storedMedia()
        assertEquals("voice", doc.getString("messageType"))
        val voice = rule.activity.cacheDir.listFiles()!!.single { it.name.startsWith("voice_") }
        assertUploaded(doc, voice.name, voice.readBytes())
        waitFor(hasText("0:10"))
        rule.screenshot("voice_sent")

        // The list's scroll to the new message ends first; a tap on a scrolling list only stops it
        repeat(60) { step() }
        rule.onNodeWithContentDescription("Play").performClick()
        waitFor(hasContentDescription("Pause"))
        // Playback moves on with the device clock; the bubble shows the elapsed time
        until {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.onAllNodes(hasText("0:03")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.screenshot("voice_playing")
        rule.onNodeWithContentDescription("Pause").performClick()
        waitFor(hasContentDescription("Play"))
    }
}

/** The device's part: its MediaRecorder leaves the recording at the output path when stopped, and can pause. */
@Implements(MediaRecorder::class)
class RecordingMediaRecorder : ShadowMediaRecorder() {
    companion object { @Volatile var paused = false }

    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(ByteArray(2000) { (it % 7).toByte() })
    }

    @Implementation
    fun pause() { paused = true }

    @Implementation
    fun resume() { paused = false }
}
