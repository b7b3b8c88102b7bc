/*
 * Drives the messaging service directly and reads what it posts from the shadowed
 * NotificationManager. Incoming messages are built from a Bundle: their "type" chooses the
 * channel, and their "conversationId" travels into the tap intent. Messages without a notification
 * part must post nothing. The token test checks that onNewToken writes to the customer's Firestore
 * document only once SdkInitializer has a session.
 */
package com.pelritec.rensavik.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import com.pelritec.rensavik.MainActivity
import com.pelritec.rensavik.ProvidersRule
import com.pelritec.rensavik.SdkInitializer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The messaging service, created by the host, posts notifications and stores refreshed tokens. */
@RunWith(RobolectricTestRunner::class)
class FcmNotificationHandlerTest {
    @get:Rule val providers = ProvidersRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The service is built by Robolectric for each test instance, so onCreate has run before any
     * callback is invoked.
     */
    private val service = Robolectric.buildService(FcmNotificationHandler::class.java).create().get()
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * A null title leaves out the notification keys, which gives a data-only message.
     */
    private fun message(type: String, title: String?, conversationId: String = "customer-001") = RemoteMessage(Bundle().apply {
        putString("type", type)
        putString("conversationId", conversationId)
        if (title != null) {
            // Setting "gcm.n.e" to "1" is what makes RemoteMessage report a notification part,
            // carrying the title and body keys below.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", title)
            putString("gcm.n.body", "Hello")
        }
    })

    @Test fun agentReplyIsPostedOnMessagesChannelAndOpensTheApp() {
        service.onMessageReceived(message("customer_agent_reply", "Agent Anna"))

        val notification = posted.single()
        assertEquals("support_messages", notification.channelId)
        assertEquals("Agent Anna", notification.extras.getString(Notification.EXTRA_TITLE))
        // The pending intent's saved intent is what a tap would launch.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component?.className)
    }

    @Test fun eachNotificationOpensItsOwnConversation() {
        service.onMessageReceived(message("customer_agent_reply", "First", "conversation-1"))
        service.onMessageReceived(message("customer_agent_reply", "Second", "conversation-2"))
        // Maps each title to its intent's conversationId, so the two pending intents must keep
        // their own extras.
        val opened = posted.associate {
            it.extras.getString(Notification.EXTRA_TITLE) to shadowOf(it.contentIntent).savedIntent.getStringExtra("conversationId")
        }
        assertEquals(mapOf("First" to "conversation-1", "Second" to "conversation-2"), opened)
    }

    @Test fun resolvedConversationGoesToUpdatesChannel() {
        service.onMessageReceived(message("customer_conversation_resolved", "Resolved"))
        assertEquals("support_updates", posted.single().channelId)
    }

    @Test fun dataOnlyMessagePostsNothing() {
        service.onMessageReceived(message("customer_agent_reply", null))
        assertTrue(posted.isEmpty())
    }

    @Test fun newTokenIsStoredOnlyAfterInitialize() = runBlocking {
        val customer = FirebaseFirestore.getInstance().collection("customers").document("fcm-user")
        customer.set(mapOf("name" to "Fcm User")).await()

        SdkInitializer.clearSession()
        // There is no session after clearSession, so this token must never reach the document. The
        // 300 ms sleep gives any stray write time to land.
        service.onNewToken("token-before")
        Thread.sleep(300)
        assertNull(customer.get().await().getString("fcmToken"))

        SdkInitializer.initialize(userId = "fcm-user", userName = "Fcm User")
        service.onNewToken("token-after")
        var stored: String? = null
        // Polls up to 50 times at 100 ms, about 5 s in all, for the asynchronous write.
        for (i in 0 until 50) {
            stored = customer.get().await().getString("fcmToken")
            if (stored != null) break
            Thread.sleep(100)
        }
        assertEquals("token-after", stored)
        // Clears the session again so later tests do not start signed in as fcm-user.
        SdkInitializer.clearSession()
    }
}
