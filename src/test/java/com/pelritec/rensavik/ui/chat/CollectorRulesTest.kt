/*
 * Tests MessagesCollector and LoadMoreMessagesCollector directly by passing lists of Message to
 * emit and reading the Compose state they write. It also runs createTicketAndLoadConversation
 * against a sign-in that fails. Both collectors share the same kept list, cursor and hasMore
 * holders, so pages loaded by one extend the list the other maintains. msg(t) derives the id,
 * text, status and timestamps from t, so createdAt gives each message's order.
 */
package com.pelritec.rensavik.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.pelritec.rensavik.ProvidersRule
import com.pelritec.rensavik.SdkInitializer
import com.pelritec.rensavik.data.model.Conversation
import com.pelritec.rensavik.data.model.Message
import com.pelritec.rensavik.data.model.MessageStatus
import com.pelritec.rensavik.data.model.MessageType
import com.pelritec.rensavik.data.repository.RepositoryFactory
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the chat screen rests on: seeding and merging the feed, paging older history, a failed first ticket. */
@RunWith(RobolectricTestRunner::class)
class CollectorRulesTest {
    @get:Rule val providers = ProvidersRule()

    /**
     * The id and text default to "m" followed by t, so msg(10) has the id m10; tests override them
     * to make a message differ from, or match, another one.
     */
    private fun msg(t: Long, text: String = "m$t", id: String = "m$t") = Message(
        id = id, conversationId = "c", ticketId = "t", senderId = "agent-1", senderType = "agent", senderName = "Ann",
        type = MessageType.AGENT, message = text, status = MessageStatus(t), createdAt = t, updatedAt = t
    )

    /**
     * Optimistic messages that are shown before the feed confirms them; the feed removes each one
     * it recognises.
     */
    private val pending = mutableStateListOf<Message>()
    private val initial = mutableStateOf(true)
    private val kept = mutableStateOf<List<Message>>(emptyList())
    /**
     * The createdAt of the oldest kept message, which marks where the next older page starts.
     */
    private val cursor = mutableStateOf<Long?>(null)
    private val hasMore = mutableStateOf(false)
    private val scrolled = mutableStateOf(false)
    /**
     * Starts as true, as if a page load were in flight; emitting a page clears it.
     */
    private val loading = mutableStateOf(true)
    /**
     * Both collectors are given the same kept, cursor and hasMore holders, as the chat screen
     * wires them.
     */
    private val feed = MessagesCollector(pending, initial, kept, cursor, hasMore, scrolled)
    private val page = LoadMoreMessagesCollector(kept, cursor, hasMore, loading)

    @Test fun feedSeedsNewest20ThenMergesLiveUpdatesAndClearsPending() = runBlocking {
        // 25 messages with createdAt 1 to 25 arrive; only the newest 20 are kept (6 to 25), the
        // cursor becomes 6, and hasMore is true because 1 to 5 exist.
        feed.emit((1L..25).map { msg(it) })
        assertEquals((6L..25).toList(), kept.value.map { it.createdAt })
        assertEquals(6L, cursor.value)
        assertTrue(hasMore.value && scrolled.value && !initial.value)

        // A newer message is appended, a kept one is refreshed, older history is not pulled in
        pending += listOf(msg(90, "hello", id = "msg_local"), msg(91, "still sending", id = "msg_other"), msg(26, "x", id = "m26"))
        // m26 and m27 are newer and get appended, and m10's edited text replaces the kept copy;
        // msg_local matches m27 because "hello" equals " hello " once trimmed, m26 matches by id,
        // and msg_other matches nothing.
        feed.emit((1L..25).map { if (it == 10L) msg(10, "edited") else msg(it) } + msg(26) + msg(27, " hello "))
        assertEquals((6L..27).toList(), kept.value.map { it.createdAt })
        assertEquals("edited", kept.value.single { it.id == "m10" }.message)
        assertEquals(6L, cursor.value)
        // Pending messages leave once the feed has them, by id or by the same trimmed text
        assertEquals(listOf("msg_other"), pending.map { it.id })
    }

    /**
     * Older pages are merged with kept by message, so any overlap between them is not repeated.
     */
    @Test fun olderPagesAreDedupedAndMoveTheCursor() = runBlocking {
        kept.value = listOf(msg(25), msg(26))
        // Twenty messages 6 to 25 meet kept 25 and 26, which gives 6 to 26 with 25 only once; the
        // cursor moves to 6.
        page.emit((6L..25).map { msg(it) })
        assertEquals((6L..26).toList(), kept.value.map { it.createdAt })
        assertEquals(6L, cursor.value)
        assertTrue(hasMore.value)
        assertFalse(loading.value)

        loading.value = true
        // 3 and 4 are new and 6 is already kept, so kept becomes 3, 4 and 6 to 26 with 5 never
        // loaded; the cursor becomes 3.
        page.emit(listOf(msg(3), msg(4), msg(6)))
        assertEquals((3L..26).filter { it != 5L }, kept.value.map { it.createdAt })
        assertEquals(3L, cursor.value)
        assertFalse(hasMore.value || loading.value)

        // A page of known messages only is the end of history
        hasMore.value = true
        page.emit(listOf(msg(3)))
        assertFalse(hasMore.value)
    }

    @Test fun failedTicketCreationRemovesTheOptimisticMessage() = runBlocking {
        // A blank user id: sign-in fails (the id stays set), and the createSdkSupportTicket
        // callable rejects the request
        runCatching { SdkInitializer.initialize(userId = "", userName = "Nobody") }
        // clearSession in the finally block resets the SDK even when an assertion fails, so later
        // tests start clean.
        try {
            val optimistic = msg(1, "first question", id = "msg_1")
            pending += optimistic
            val creating = mutableStateOf(false)
            val ticketId = mutableStateOf<String?>(null)
            val conversation = mutableStateOf<Conversation?>(null)
            val snackbar = SnackbarHostState()
            // launch runs on runBlocking's single thread, which is why the wait loop below has to
            // yield for this job to make progress.
            val job = launch {
                createTicketAndLoadConversation(RepositoryFactory.createTicketRepository(), "first question",
                    creating, ticketId, conversation, pending, optimistic, snackbar)
            }
            // The error snackbar shows that the failure has been fully handled; by then the
            // optimistic message must be gone, creating must be false and no ticket id may be
            // stored.
            withTimeout(10_000) { while (snackbar.currentSnackbarData == null) yield() }
            assertTrue(snackbar.currentSnackbarData!!.visuals.message, snackbar.currentSnackbarData!!.visuals.message
                .startsWith("Failed to create ticket: INVALID_ARGUMENT"))
            assertTrue(pending.isEmpty())
            assertFalse(creating.value)
            assertNull(ticketId.value)
            // showSnackbar stays suspended until the snackbar is dismissed, so the job is
            // cancelled here to let runBlocking return.
            job.cancel()
        } finally {
            SdkInitializer.clearSession()
        }
    }
}
