/*
 * Stand-in for com.google.firebase.firestore.SetOptions (firebase-firestore is not served here):
 * merge() makes DocumentReference.set merge the given fields into the stored document.
 */
package com.google.firebase.firestore

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}
