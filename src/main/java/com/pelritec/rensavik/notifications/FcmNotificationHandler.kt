/*
 * Receives Firebase Cloud Messaging traffic for support conversations and turns it into
 * user-facing Android notifications. Each incoming message's data type is dispatched to a logging
 * handler. When the message also has a notification payload, it is posted on one of two channels,
 * and tapping it opens the app's launch activity. Those channels are created in onCreate before
 * any message arrives. A refreshed token is passed to SdkInitializer on a background coroutine,
 * but only after the SDK has been initialized.
 */
package com.pelritec.rensavik.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.pelritec.rensavik.SdkInitializer
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * FCM notification handler for support notifications
 * Handles customer_new_message, customer_agent_reply, customer_conversation_resolved
 */
class FcmNotificationHandler : FirebaseMessagingService() {

    /**
     * The IO dispatcher keeps token uploads off the main thread, and SupervisorJob stops one
     * failed launch from cancelling the others.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        private const val TAG = "SupportFcmHandler"
        private const val CHANNEL_SUPPORT_MESSAGES = "support_messages"
        private const val CHANNEL_SUPPORT_UPDATES = "support_updates"
        // This counter lives in the companion, so it is shared by every service instance in the
        // process. Because each posted notification takes the next id (1000, 1001, ...),
        // notifications stack instead of replacing one another.
        private var nextNotificationId = 1000
    }

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before notify is called on API 26+, so they are created once per
        // service start.
        createNotificationChannels()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d(TAG, "Notification received: ${remoteMessage.data}")

        // Missing keys give null, and the handlers below accept that null.
        val type = remoteMessage.data["type"]
        val conversationId = remoteMessage.data["conversationId"]
        val messageId = remoteMessage.data["messageId"]

        when (type) {
            "customer_new_message" -> handleNewMessage(conversationId, messageId, remoteMessage)
            "customer_conversation_resolved" -> handleConversationResolved(conversationId, remoteMessage)
            "customer_agent_reply" -> handleAgentReply(conversationId, messageId, remoteMessage)
            else -> Log.w(TAG, "Unknown notification type: $type")
        }

        // Show notification
        if (remoteMessage.notification != null) {
            // Data-only messages are dispatched but never shown. A null type becomes "default",
            // which routes to the updates channel.
            showNotification(remoteMessage, type ?: "default")
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM token received")

        // If the SDK is not initialized, the new token is logged and not forwarded.
        if (SdkInitializer.isInitialized()) {
            // Failures from updateFcmToken are caught and logged so they never cancel the shared
            // scope.
            serviceScope.launch {
                try {
                    SdkInitializer.updateFcmToken(token)
                    Log.d(TAG, "FCM token updated successfully")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to update FCM token", e)
                }
            }
        }
    }

    private fun handleNewMessage(conversationId: String?, messageId: String?, remoteMessage: RemoteMessage) {
        Log.d(TAG, "New message in conversation: $conversationId")
    }

    private fun handleAgentReply(conversationId: String?, messageId: String?, remoteMessage: RemoteMessage) {
        Log.d(TAG, "Agent reply in conversation: $conversationId")
    }

    private fun handleConversationResolved(conversationId: String?, remoteMessage: RemoteMessage) {
        Log.d(TAG, "Conversation resolved: $conversationId")
    }

    private fun createNotificationChannels() {
        // NotificationChannel exists only from API 26, and older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Messages channel
            val messagesChannel = NotificationChannel(
                CHANNEL_SUPPORT_MESSAGES,
                "Support Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for new support messages"
                enableVibration(true)
                enableLights(true)
            }

            // Updates channel
            val updatesChannel = NotificationChannel(
                CHANNEL_SUPPORT_UPDATES,
                "Support Updates",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Notifications for support conversation updates"
                enableVibration(true)
            }

            notificationManager.createNotificationChannel(messagesChannel)
            notificationManager.createNotificationChannel(updatesChannel)
        }
    }

    private fun showNotification(remoteMessage: RemoteMessage, type: String) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // For example, "customer_agent_reply" maps to the high-importance messages channel, while
        // "customer_conversation_resolved" maps to updates.
        val channelId = when (type) {
            "customer_new_message", "customer_agent_reply" -> CHANNEL_SUPPORT_MESSAGES
            else -> CHANNEL_SUPPORT_UPDATES
        }

        // Create intent to open app
        val intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK
            // restarts the app's task from the launch activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("conversationId", remoteMessage.data["conversationId"])
            putExtra("type", type)
        }

        // FLAG_IMMUTABLE is required for PendingIntents on API 31+. If the app has no launch
        // activity, intent is null and the apply block is skipped. The request code is this
        // notification's id, so each notification keeps its own extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            nextNotificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build notification
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(remoteMessage.notification?.title ?: "Support")
            .setContentText(remoteMessage.notification?.body ?: "You have a new message")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The post-increment uses the current id and then advances it for the next notification.
        notificationManager.notify(nextNotificationId++, notification)
    }
}
