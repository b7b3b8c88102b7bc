/*
 * Keeps one process-wide support session in a singleton. initialize stores identity and settings,
 * signs in, sets up image loading and only then marks the SDK ready. The language and push-token
 * calls check that ready flag: language calls return quietly when it is unset, while the token
 * update throws. userId and userName read the stored values and throw until initialize has run.
 * clearSession stops syncing, signs out, clears conversation and cache state and wipes the user
 * fields, so initialize must run again before use.
 */
package com.pelritec.rensavik

import com.pelritec.rensavik.data.ConversationState
import com.pelritec.rensavik.sync.MessageSyncService

/**
 * SDK Initializer for BNK Hub Support SDK
 *
 * Usage:
 * ```kotlin
 * // Phase 1: Initialize SDK
 * SdkInitializer.initialize(
 *     userId = "my-user-id",
 *     userName = "Sample User",
 *     preferredLanguage = "en"
 * )
 *
 * // Phase 2: Receive FCM token from push service and update
 * SdkInitializer.updateFcmToken(token)
 * ```
 */

object SdkInitializer {
    /**
     * SDK version
     */
    const val SDK_VERSION = "1.0.2"

    /**
     * Set only at the very end of initialize and cleared by clearSession; isInitialized, the
     * language calls and updateFcmToken all consult it.
     */
    private var isInitializedValue = false
    /**
     * Null before initialize and after clearSession; the userId getter throws
     * IllegalStateException while it is null.
     */
    private var storedUserId: String? = null
    private var storedUserName: String? = null

    /** Original user email (nullable). */
    var userEmail: String? = null
        private set

    /** Original user phone (nullable). */
    var userPhone: String? = null
        private set

    /** Preferred language code */
    var preferredLanguage: String = ""

    /** Firestore database name */
    var firestoreDatabaseName: String = "support-db"
        /**
         * Starts equal to the initialize parameter default, and clearSession leaves it, like
         * agoraAppId, at its last value.
         */
        private set

    /** Agora App ID */
    var agoraAppId: String? = null
        private set

    /** Global message sync service, created lazily */
    val messageSyncService: MessageSyncService by lazy { MessageSyncService() }

    /** The user ID passed to initialize() */
    val userId: String
        get() = storedUserId ?: throw IllegalStateException(
            "SDK not initialized. Call SdkInitializer.initialize() before using the SDK."
        )

    /** The user's display name */
    val userName: String
        get() = storedUserName ?: throw IllegalStateException(
            "SDK not initialized. Call SdkInitializer.initialize() before using the SDK."
        )

    /**
     * Initialize the BNK Hub Support SDK.
     *
     * Stores the user data and settings, signs in with a custom token for the user
     * and configures the image loader.
     *
     * @param userId Unique user identifier
     * @param userName User's display name
     * @param userEmail Optional user email
     * @param userPhone Optional user phone
     * @param preferredLanguage Language code (e.g., "en", "ar")
     * @param firestoreDatabase Firestore database name for support messages (default: "support-db")
     * @param agoraAppId Optional Agora App ID
     */
    suspend fun initialize(
        userId: String,
        userName: String,
        userEmail: String? = null,
        userPhone: String? = null,
        preferredLanguage: String = "",
        firestoreDatabase: String = "support-db",
        agoraAppId: String? = null
    ) {
        // The banner goes to standard output before any state changes, so it prints even when
        // sign-in later fails.
        println("═══════════════════════════════════════")
        println("🚀 BNK Hub Support SDK v${SDK_VERSION}")
        println("User ID: $userId")
        println("═══════════════════════════════════════")

        // Every setting is written before signInWithCustomToken runs; if that call or
        // initializeImageLoader throws, these values stay set while isInitialized() still returns
        // false.
        storedUserId = userId
        storedUserName = userName
        this.userEmail = userEmail
        this.userPhone = userPhone
        this.preferredLanguage = preferredLanguage
        this.firestoreDatabaseName = firestoreDatabase
        this.agoraAppId = agoraAppId

        signInWithCustomToken(userId)

        initializeImageLoader()

        // Reached only after both suspend calls return normally, which makes the flag mean that
        // sign-in and image loader setup both completed.
        isInitializedValue = true
        println("✅ BNK Hub Support SDK initialized successfully")
    }

    /**
     * Update preferred language at runtime and save it to Firestore.
     * Does nothing if the SDK is not initialized.
     *
     * @param lang New language code (e.g., "ar", "en")
     */
    suspend fun updateLanguagePreference(lang: String) {
        // A language chosen before initialize is dropped without error; otherwise the local value
        // changes before the Firestore write, so it stays changed even if that write throws.
        if (!isInitializedValue) return
        preferredLanguage = lang
        updateLanguageInFirestore(lang)
    }

    /**
     * Fetch latest language from Firestore and update local preference.
     *
     * @return Current preferred language code, or "" if the SDK is not initialized
     */
    suspend fun fetchLanguagePreference(): String {
        if (!isInitializedValue) return ""
        val lang = fetchLanguageFromFirestore()
        // An empty fetch keeps the local value: with local "ar", a fetch of "" returns "ar", and a
        // fetch of "en" stores and returns "en".
        if (lang.isNotEmpty()) {
            preferredLanguage = lang
        }
        return preferredLanguage
    }

    /**
     * Update the FCM token in Firestore.
     *
     * Call this when your push notification service provides a new token.
     *
     * @param token The FCM token from your push notification service
     * @throws IllegalStateException if the SDK is not initialized
     */
    suspend fun updateFcmToken(token: String) {
        // check throws IllegalStateException with the message below, unlike the language methods,
        // which just return.
        check(isInitializedValue) {
            "SDK not initialized. Call SdkInitializer.initialize() before updating FCM token."
        }
        updateFcmTokenInFirestore(token)
    }

    /**
     * Check if SDK is initialized.
     */
    fun isInitialized(): Boolean = isInitializedValue

    /**
     * Clear user session — resets initialization state and signs out from Firebase.
     */
    fun clearSession() {
        // 1. Stop all active sync
        messageSyncService.stopAllSync()

        // 2. Sign out from Firebase Auth (platform-specific)
        signOutFromFirebase()

        // 3. Clear conversation tracking state
        ConversationState.clear()

        // 4. Clear Firestore cache
        clearFirestoreCache()

        // 5. Reset stored user fields
        storedUserId = null
        // Only identity fields and language are reset here.
        storedUserName = null
        userEmail = null
        userPhone = null
        preferredLanguage = ""

        // From this point userId and userName throw again and updateFcmToken fails its check until
        // initialize is called.
        isInitializedValue = false
    }
}
