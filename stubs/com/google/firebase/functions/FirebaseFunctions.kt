/*
 * Stand-in for com.google.firebase.functions.FirebaseFunctions (firebase-functions is not served
 * here). The callable functions run in this process (see CloudFunctions.kt); every region holds
 * the same functions.
 */
package com.google.firebase.functions

class FirebaseFunctions private constructor() {

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance(): FirebaseFunctions = instance

        @JvmStatic
        fun getInstance(regionOrCustomDomain: String): FirebaseFunctions = instance
    }
}
