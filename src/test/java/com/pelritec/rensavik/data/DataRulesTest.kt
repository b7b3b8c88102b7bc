/*
 * Exercises the chat, conversation and storage repositories and SdkInitializer's public calls
 * against the backend under Robolectric. Each test seeds documents straight through the support
 * database, makes a repository or SDK call, then reads documents back or takes a flow's first
 * value. Flows are read through firstOf, which keeps the main looper turning so snapshot listeners
 * can deliver. Because the backend outlives a test, each test writes under ids of its own.
 */
package com.pelritec.rensavik.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.pelritec.rensavik.ProvidersRule
import com.pelritec.rensavik.SdkInitializer
import com.pelritec.rensavik.data.model.ConversationStatus
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.MessageContentType
import com.pelritec.rensavik.data.model.MessageStatus
import com.pelritec.rensavik.data.model.MessageType
import com.pelritec.rensavik.data.repository.RepositoryFactory
import com.pelritec.rensavik.supportDb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The data rules that sending, receiving, pinning and the language choice rest on, through the repositories and the SDK's public calls. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    /**
     * No FreshChatRule here, because these tests use their own conversation ids rather than the
     * configured customer's chat.
     */
    @get:Rule val providers = ProvidersRule()

    /**
     * A getter rather than a stored value. A stored value would be read at construction, before
     * ProvidersRule starts Firebase. Also, clearSession terminates the running instance, so each
     * read asks for the current one.
     */
    private val db get() = supportDb()

    /** Snapshot listeners post to the main looper, which this thread must keep turning while it waits. */
    private fun <T> firstOf(flow: Flow<T>): T {
        // Stays null until the flow yields or fails; runCatching carries a failure back here to be
        // rethrown.
        var result: Result<T>? = null
        // Collected on an IO thread so this thread stays free to run the main looper, where
        // listener callbacks are posted.
        val job = CoroutineScope(Dispatchers.IO).launch { result = runCatching { flow.first() } }
        // Polls every 10 ms; idle() runs whatever the listeners posted. There is no time limit, so
        // the wait lasts as long as the flow takes to emit.
        while (result == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        job.cancel()
        // Returns the value, or rethrows the flow's exception on the test thread.
        return result!!.getOrThrow()
    }

    /**
     * A complete agent text message. Extra pairs replace defaults by key, because map plus keeps
     * the right side, and minus drops a key. The timestamp is 1,700,000,000 s plus 500,000,000 ns.
     */
    private fun message(id: String, vararg fields: Pair<String, Any?>) = mapOf(
        "conversationId" to "rules", "ticketId" to "T-rules", "senderId" to "agent-7", "senderType" to "agent",
        "type" to "agent", "message" to "text $id", "messageType" to "text", "createdAt" to Timestamp(1_700_000_000, 500_000_000),
    ) + fields

    /**
     * Five seeded messages: one valid, three malformed, and one with a numeric time. Only the
     * valid one and the numeric-time one are expected back.
     */
    @Test fun messageMapperDropsUnknownKindsAndMissingIdsButKeepsUnknownReplyTypes() = runBlocking<Unit> {
        SdkInitializer.initialize(userId = "rules-user", userName = "Rules User")
        val messages = db.collection("conversations/rules/messages")
        // Unknown reply type and empty reply content: the message stays, and both fields read back
        // as null.
        messages.document("ok").set(message("ok", "replyToMessageType" to "hologram", "replyToContent" to "")).await()
        // The sender kind "robot" is unknown, so the message is expected to be dropped.
        messages.document("bad-type").set(message("bad-type", "type" to "robot")).await()
        messages.document("bad-content").set(message("bad-content", "messageType" to "hologram")).await()
        // Without senderId the message is expected to be dropped.
        messages.document("no-sender").set(message("no-sender") - "senderId").await()
        // createdAt is given as epoch milliseconds instead of a Timestamp, with type system.
        messages.document("numeric-time").set(message("numeric-time", "createdAt" to 1_700_000_001_000L, "type" to "system")).await()

        // associateBy keys by id, so the key set is exactly the kept messages.
        val mapped = firstOf(RepositoryFactory.createChatRepository().observeMessages("rules")).associateBy { it.id }
        assertEquals(setOf("ok", "numeric-time"), mapped.keys)
        val ok = mapped.getValue("ok")
        // 1,700,000,000 s × 1000 plus 500,000,000 ns / 1,000,000 gives 1,700,000,000,500 ms.
        assertEquals(1_700_000_000_500L, ok.createdAt)
        assertNull(ok.replyToMessageType)
        assertNull(ok.replyToContent)
        // Sent as agent-7 while rules-user is signed in, so the message is not the user's own.
        assertFalse(ok.isFromMe)
        assertEquals(MessageType.SYSTEM, mapped.getValue("numeric-time").type)
        // A numeric createdAt is taken as milliseconds unchanged.
        assertEquals(1_700_000_001_000L, mapped.getValue("numeric-time").createdAt)
    }

    @Test fun pinningTwiceKeepsOneEntryAndUnpinRemovesIt() = runBlocking<Unit> {
        SdkInitializer.initialize(userId = "pin-user", userName = "Pin User")
        // Seeds "a" as already pinned, plus a status the app does not know, which is checked at
        // the end.
        db.document("conversations/pins").set(mapOf("pinnedMessageIds" to listOf("a"), "status" to "paused")).await()
        db.document("conversations/pins/messages/b").set(message("b")).await()
        val chat = RepositoryFactory.createChatRepository()

        // Pinning b twice is expected to append it once, after a: the list keeps its order and
        // holds no duplicate.
        chat.pinMessage("pins", "b")
        chat.pinMessage("pins", "b")
        assertEquals(listOf("a", "b"), db.document("conversations/pins").get().await().get("pinnedMessageIds"))
        // Besides the conversation's list, the message document carries its own isPinned flag.
        assertEquals(true, db.document("conversations/pins/messages/b").get().await().get("isPinned"))

        // Unpinning removes only b from the list and turns b's flag false.
        chat.unpinMessage("pins", "b")
        assertEquals(listOf("a"), db.document("conversations/pins").get().await().get("pinnedMessageIds"))
        assertEquals(false, db.document("conversations/pins/messages/b").get().await().get("isPinned"))

        // an unknown conversation status reads as active
        val conversation = firstOf(RepositoryFactory.createConversationRepository().observeConversation("pins"))
        // "paused" is not a known status, so the conversation is expected to read as ACTIVE rather
        // than fail to map.
        assertEquals(ConversationStatus.ACTIVE, conversation?.status)
    }

    @Test fun aMessageReopensClosedConversationsAndClosedOrResolvedTickets() = runBlocking<Unit> {
        SdkInitializer.initialize(userId = "reopen-user", userName = "Reopen User")
        val chat = RepositoryFactory.createChatRepository()
        // A plain local function cannot suspend, so the inner runBlocking lets the loop call
        // sendMessage.
        fun send(ticket: String, id: String) = runBlocking {
            chat.sendMessage("reopen-user", Message(id = id, conversationId = "reopen-user", ticketId = ticket,
                senderId = "reopen-user", senderType = "customer", senderName = "Reopen User", type = MessageType.CUSTOMER,
                message = "again", messageType = MessageContentType.TEXT, status = MessageStatus(sentAt = 0L),
                createdAt = 1L, updatedAt = 1L))
        }
        // Closed with an agent assigned; a customer message should make it active and drop the
        // agent.
        db.document("conversations/reopen-user").set(mapOf("status" to "closed", "currentAgentId" to "agent-7")).await()
        // Two finished tickets and one in progress, each starting at reopenedCount 2, with one
        // message sent on each.
        for ((ticket, status) in listOf("T-closed" to "closed", "T-resolved" to "resolved", "T-open" to "in_progress")) {
            db.document("tickets/$ticket").set(mapOf("status" to status, "reopenedCount" to 2)).await()
            send(ticket, "m-$ticket")
        }

        val conversation = db.document("conversations/reopen-user").get().await()
        assertEquals("active", conversation.getString("status"))
        // The agent field is expected to be absent or null after the reopen.
        assertNull(conversation.get("currentAgentId"))
        assertEquals("again", conversation.getString("lastMessagePreview"))
        for (ticket in listOf("T-closed", "T-resolved")) {
            val doc = db.document("tickets/$ticket").get().await()
            assertEquals("open", doc.getString("status"))
            // 2 plus one reopen gives 3; Firestore returns whole numbers as Long, hence 3L.
            assertEquals(3L, doc.get("reopenedCount"))
        }
        // An in-progress ticket keeps its status, yet the message sent on it is still stored.
        assertEquals("in_progress", db.document("tickets/T-open").get().await().getString("status"))
        assertTrue(db.document("conversations/reopen-user/messages/m-T-open").get().await().exists())
    }

    /** The SDK's public calls as a host app makes them. */
    @Test fun sdkCallsFollowTheSessionLifecycle() = runBlocking<Unit> {
        // Starts with no session, whatever earlier tests in this JVM left in SdkInitializer's
        // state.
        SdkInitializer.clearSession()
        assertFalse(SdkInitializer.isInitialized())
        // Without a session, reading userId and updating the FCM token both throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { SdkInitializer.userId }
        assertThrows(IllegalStateException::class.java) { runBlocking { SdkInitializer.updateFcmToken("t") } }
        // Without a session, a language update is expected to pass quietly, and the fetch to read
        // back empty.
        SdkInitializer.updateLanguagePreference("ar")
        assertEquals("", SdkInitializer.fetchLanguagePreference())

        // a failed sign-in (no customer code to issue a token for) fails initialize
        assertThrows(Exception::class.java) { runBlocking { SdkInitializer.initialize(userId = "", userName = "Nobody") } }
        // The failed attempt leaves no partial session.
        assertFalse(SdkInitializer.isInitialized())

        SdkInitializer.initialize(userId = "sdk-user", userName = "Sdk User", preferredLanguage = "en")
        assertTrue(SdkInitializer.isInitialized())
        // The auth user's uid is expected to equal the userId passed to initialize.
        assertEquals("sdk-user", FirebaseAuth.getInstance().currentUser?.uid)
        assertEquals("Sdk User", SdkInitializer.userName)

        db.document("conversations/sdk-user").set(mapOf("preferredLanguage" to "en")).await()
        SdkInitializer.updateLanguagePreference("ar")
        assertEquals("ar", db.document("conversations/sdk-user").get().await().getString("preferredLanguage"))
        // Changed behind the SDK, so the fetch must read the database rather than a remembered
        // value.
        db.document("conversations/sdk-user").update("preferredLanguage", "fr").await()
        assertEquals("fr", SdkInitializer.fetchLanguagePreference())

        // the customer document lives in the (default) database and must exist
        assertThrows(Exception::class.java) { runBlocking { SdkInitializer.updateFcmToken("token-1") } }
        // The customer profile lives in the default database, not support-db; once seeded there,
        // the token write succeeds.
        val customer = FirebaseFirestore.getInstance().document("customers/sdk-user")
        customer.set(mapOf("name" to "Sdk User")).await()
        SdkInitializer.updateFcmToken("token-1")
        assertEquals("token-1", customer.get().await().getString("fcmToken"))

        val conversations = RepositoryFactory.createConversationRepository()
        // Made in the first session and used again after the session is cleared and renewed.
        assertTrue(conversations.getConversation("sdk-user").isSuccess)
        // Holds the current instance, which clearSession is expected to terminate.
        val running = db
        SdkInitializer.clearSession()
        // Clearing signs out and forgets the current ticket and the user name.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(ConversationState.currentTicketId)
        assertThrows(IllegalStateException::class.java) { SdkInitializer.userName }
        // the cache is cleared on the terminated instance, and the next session gets a new one
        assertThrows(IllegalStateException::class.java) { running.document("conversations/sdk-user").get() }
        SdkInitializer.initialize(userId = "sdk-user", userName = "Sdk User")
        // The earlier repository still succeeds, so it cannot be holding the terminated instance.
        assertTrue(conversations.getConversation("sdk-user").isSuccess)
    }

    /** Sending and opening media rest on it: a stored file is found again from its download URL, a space in its name too. */
    @Test fun storageDownloadsAndDeletesByDownloadUrl() = runBlocking<Unit> {
        val cache = ApplicationProvider.getApplicationContext<Context>().cacheDir
        // The space in the name is encoded in the download URL, and downloading and deleting by
        // that URL must resolve to the same stored object.
        val photo = File(cache, "my photo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val storage = RepositoryFactory.createStorageRepository()
        // Uploads under ticket T-storage, with the last argument null, and gets back the download
        // URL.
        val url = storage.uploadFile(photo.path, "T-storage", photo.name, null).getOrThrow()

        val copy = File(cache, "copy.png")
        storage.downloadFile(url, copy.path).getOrThrow()
        // The copy holds the same three bytes that were uploaded.
        assertArrayEquals(byteArrayOf(1, 2, 3), copy.readBytes())
        storage.deleteFile(url).getOrThrow()
        // After the delete, the same URL is expected to fail, which shows the delete reached the
        // stored object.
        assertTrue(storage.downloadFile(url, copy.path).isFailure)
    }
}
