/*
 * Stand-in for com.google.firebase.firestore.FieldValue (firebase-firestore is not served here):
 * serverTimestamp() is a marker that the in-memory database stores as Timestamp.now() at write
 * time.
 */
package com.google.firebase.firestore

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}
