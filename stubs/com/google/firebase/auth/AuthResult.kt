/*
 * Stand-in for com.google.firebase.auth.AuthResult (firebase-auth is not served here): the result
 * type of signInWithCustomToken; the app reads nothing from it.
 */
package com.google.firebase.auth

class AuthResult internal constructor()
