/*
 * Reads the signed-in user from the default FirebaseAuth instance. Each property looks up
 * currentUser again and gives null when nobody is signed in.
 */
package com.pelritec.rensavik.data.firebase

class FirebaseAuth {
    private val auth: com.google.firebase.auth.FirebaseAuth = com.google.firebase.auth.FirebaseAuth.getInstance()

    val currentUserId: String?
        get() = auth.currentUser?.uid

    val currentUserEmail: String?
        get() = auth.currentUser?.email

    fun isAuthenticated(): Boolean {
        return auth.currentUser != null
    }
}
