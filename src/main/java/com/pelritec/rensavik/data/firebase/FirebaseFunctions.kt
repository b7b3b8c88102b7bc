/*
 * Calls a named HTTPS callable Cloud Function and returns its reply as a map.
 */
package com.pelritec.rensavik.data.firebase

import com.google.firebase.functions.HttpsCallableResult
import kotlinx.coroutines.tasks.await

class FirebaseFunctions {
    private val functions: com.google.firebase.functions.FirebaseFunctions =
        com.google.firebase.functions.FirebaseFunctions.getInstance()

    @Suppress("UNCHECKED_CAST")
    private fun convertResultToMap(result: HttpsCallableResult): Map<String, Any?> {
        // A map reply is copied into a new map, and null becomes an empty map. Any other value is
        // wrapped under "result", so a reply of 42 gives {result=42}.
        return when (val data = result.data) {
            is Map<*, *> -> (data as Map<String, Any?>).mapValues { it.value }
            null -> emptyMap()
            else -> mapOf("result" to data)
        }
    }

    suspend fun callFunction(name: String, data: Map<String, Any?>): Map<String, Any?> {
        // await rethrows the call's failure, so errors reach the caller.
        val result = functions.getHttpsCallable(name).call(data).await()
        return convertResultToMap(result)
    }
}
