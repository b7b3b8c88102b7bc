/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served here). One
 * process-wide auth state: signInWithCustomToken accepts only tokens issued by the in-process
 * "generateCustomerToken" function (the Functions stand-in) and signs in as the customer the token
 * was issued for; signOut forgets the user.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCustomToken(token: String): Task<AuthResult> {
        val uid = CustomTokens.uidFor(token)
            ?: return Tasks.forException(IllegalArgumentException("The custom token is not valid"))
        currentUser = FirebaseUser(uid, null)
        return Tasks.forResult(AuthResult())
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

/** Tokens issued in this process for custom sign-in, each mapped to the uid it signs in as. */
internal object CustomTokens {
    private val issued = ConcurrentHashMap<String, String>()

    fun issue(uid: String): String = UUID.randomUUID().toString().also { issued[it] = uid }

    fun uidFor(token: String): String? = issued[token]
}
