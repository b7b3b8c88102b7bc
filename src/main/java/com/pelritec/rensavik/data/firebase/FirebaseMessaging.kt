/*
 * Wraps the default FirebaseMessaging instance to fetch the push token and manage topic
 * subscriptions.
 */
package com.pelritec.rensavik.data.firebase

import kotlinx.coroutines.tasks.await

class FirebaseMessaging {
    private val messaging: com.google.firebase.messaging.FirebaseMessaging =
        com.google.firebase.messaging.FirebaseMessaging.getInstance()

    suspend fun getToken(): String? {
        return try {
            messaging.token.await()
        } catch (e: Exception) {
            null
        }
    }

    suspend fun subscribeToTopic(topic: String) {
        // Unlike getToken, failures here propagate to the caller.
        messaging.subscribeToTopic(topic).await()
    }

    suspend fun unsubscribeFromTopic(topic: String) {
        messaging.unsubscribeFromTopic(topic).await()
    }
}
