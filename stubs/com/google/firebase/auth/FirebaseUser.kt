/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth is not served here): the
 * signed-in user of the FirebaseAuth stand-in. A custom-token user has no e-mail.
 */
package com.google.firebase.auth

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?
)
