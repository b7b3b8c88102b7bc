/*
 * Stand-in for com.google.firebase.functions.HttpsCallableReference (firebase-functions is not
 * served here): call() runs the named in-process function and returns a completed Task, failed
 * when the function is unknown or throws.
 */
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class HttpsCallableReference internal constructor(private val name: String) {

    fun call(data: Any?): Task<HttpsCallableResult> = try {
        Tasks.forResult(HttpsCallableResult(CloudFunctions.call(name, data)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
