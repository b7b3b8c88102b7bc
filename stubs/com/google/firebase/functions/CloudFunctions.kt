/*
 * Server side of the callable Cloud Functions, standing in for the deployed functions behind the
 * firebase-functions stand-in; it runs in this process against the Firestore and Auth stand-ins.
 * generateCustomerToken issues a custom sign-in token for a customer code. createSdkSupportTicket
 * creates tickets/{id} (status "open", primary conversation = the user id) and creates or updates
 * conversations/{userId} for it, in the Firestore database the SDK is configured for.
 * Any other name (the call functions among them: calls are disabled) fails.
 */
package com.google.firebase.functions

import com.google.firebase.auth.CustomTokens
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.pelritec.rensavik.SdkInitializer

internal object CloudFunctions {

    fun call(name: String, data: Any?): Any? {
        val input = data as? Map<*, *> ?: emptyMap<Any?, Any?>()
        return when (name) {
            "generateCustomerToken" -> generateCustomerToken(input)
            "createSdkSupportTicket" -> createSdkSupportTicket(input)
            else -> throw IllegalArgumentException("NOT_FOUND: no callable function named $name")
        }
    }

    private fun generateCustomerToken(input: Map<*, *>): Map<String, Any?> {
        val customerCode = (input["customerCode"] as? String)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("INVALID_ARGUMENT: customerCode is required")
        return mapOf("token" to CustomTokens.issue(customerCode))
    }

    private fun createSdkSupportTicket(input: Map<*, *>): Map<String, Any?> {
        val userId = (input["userId"] as? String)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("INVALID_ARGUMENT: userId is required")
        val databaseName = SdkInitializer.firestoreDatabaseName
        val db = FirebaseFirestore.database(databaseName)
        val customer = mapOf(
            "customerId" to userId,
            "customerName" to (input["userName"] as? String ?: ""),
            "customerEmail" to input["userEmail"],
            "customerPhone" to input["userPhone"]
        )
        val preferredLanguage = input["preferredLanguage"] as? String ?: ""

        val ticket = customer + mapOf(
            "status" to "open",
            "priority" to (input["priority"] as? String ?: "normal"),
            "category" to (input["category"] as? String ?: ""),
            "subCategory" to (input["subCategory"] as? String)?.takeIf { it.isNotEmpty() },
            "description" to (input["description"] as? String ?: ""),
            "attachments" to (input["attachments"] as? List<*> ?: emptyList<Any?>()),
            "preferredLanguage" to preferredLanguage,
            "primaryConversationId" to userId,
            "conversationIds" to listOf(userId),
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        val ticketId = db.collection("tickets").add(ticket).result.id

        val conversation = db.document("conversations/$userId")
        val isNew = !conversation.get().result.exists()
        val conversationData = customer + mapOf(
            "ticketId" to ticketId,
            "status" to "active",
            "preferredLanguage" to preferredLanguage,
            "updatedAt" to FieldValue.serverTimestamp()
        ) + (if (isNew) mapOf("createdAt" to FieldValue.serverTimestamp()) else emptyMap())
        conversation.set(conversationData, SetOptions.merge()).result

        return mapOf("ticketId" to ticketId)
    }
}
