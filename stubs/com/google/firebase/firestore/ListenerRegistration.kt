/*
 * Stand-in for com.google.firebase.firestore.ListenerRegistration (firebase-firestore is not
 * served here): the handle addSnapshotListener returns; remove() stops further events.
 */
package com.google.firebase.firestore

interface ListenerRegistration {
    fun remove()
}
