/*
 * Builds the SDK's repositories so that every one of them shares a single instance of each
 * Firebase wrapper held by this object. Each create call returns a new repository, but none of
 * them gets its own wrapper.
 */
package com.pelritec.rensavik.data.repository

import com.pelritec.rensavik.SdkInitializer
import com.pelritec.rensavik.data.firebase.FirebaseAuth
import com.pelritec.rensavik.data.firebase.FirebaseFirestore
import com.pelritec.rensavik.data.firebase.FirebaseFunctions
import com.pelritec.rensavik.data.firebase.FirebaseStorage

/**
 * Factory for creating repository instances with proper dependencies
 */
object RepositoryFactory {
    /**
     * These wrappers are created once, when the object is first used, and are reused by every
     * repository made here.
     */
    private val firestore = FirebaseFirestore()
    private val auth = FirebaseAuth()
    private val storage = FirebaseStorage()
    private val functions = FirebaseFunctions()

    fun createChatRepository(): ChatRepository {
        return ChatRepositoryAndroid(firestore, auth)
    }

    fun createTicketRepository(): TicketRepository {
        return TicketRepositoryAndroid(firestore, functions, auth)
    }

    fun createStorageRepository(): StorageRepository {
        return StorageRepositoryAndroid(storage)
    }

    fun createConversationRepository(): ConversationRepository {
        return ConversationRepositoryAndroid(firestore)
    }

    fun createCallRepository(): CallRepository {
        // Does not use the shared wrappers. It reads the database name from SdkInitializer each
        // time it is called.
        return FirestoreCallRepository(SdkInitializer.firestoreDatabaseName)
    }
}
