/*
 * Provides the Android implementations of the SDK's platform functions, using Firebase and Coil.
 * Sign-in calls a callable Cloud Function to get a custom token for the customer code, then signs
 * in with that token. It skips both steps when the current Auth uid already equals that code. The
 * Firestore helpers ask SdkInitializer for a database name: "(default)" selects the default
 * instance, and any other name opens that named database on the default FirebaseApp. Documents are
 * keyed by SdkInitializer.userId. Most functions log failures and swallow them, but
 * signInWithCustomToken and updateFcmTokenInFirestore rethrow them.
 */
package com.pelritec.rensavik

import android.util.Log
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.request.crossfade
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.tasks.await
import okio.Path.Companion.toOkioPath

/**
 * Sign in to Firebase Auth with a custom token generated for the customer code.
 */
suspend fun signInWithCustomToken(customerCode: String) {
    try {
        val auth = FirebaseAuth.getInstance()

        // Check if already signed in with same customer
        val currentUser = auth.currentUser
        // The skip depends on the Auth uid equalling the customer code. A null current user
        // compares unequal, so it falls through to a fresh sign-in.
        if (currentUser?.uid == customerCode) {
            Log.d("SdkInitializer", "Already signed in as $customerCode")
            return
        }

        // Call Cloud Function to generate custom token
        val functions = FirebaseFunctions.getInstance()
        val data = hashMapOf("customerCode" to customerCode)

        val result = functions
            .getHttpsCallable("generateCustomerToken")
            .call(data)
            .await()

        // A response that is not a map, or that has no String "token" entry, yields null here
        // instead of throwing.
        @Suppress("UNCHECKED_CAST")
        val responseData = result.data as? Map<String, Any>
        val customToken = responseData?.get("token") as? String

        // Without a token the user stays signed out, and the caller gets the failure below.
        if (customToken == null) {
            throw IllegalStateException("No custom token received from Cloud Function")
        }

        // Sign in with custom token
        auth.signInWithCustomToken(customToken).await()

        Log.d("SdkInitializer", "Signed in with Firebase Auth as $customerCode")
    } catch (e: Exception) {
        // Failures from both the function call and the sign-in are logged and rethrown, so the
        // caller does not go on as signed in.
        Log.e("SdkInitializer", "Failed to sign in with custom token: ${e.message}", e)
        throw e
    }
}

/**
 * Signs out the user from Firebase Auth.
 */
fun signOutFromFirebase() {
    try {
        FirebaseAuth.getInstance().signOut()
        Log.d("SdkInitializer", "Signed out from Firebase Auth")
    } catch (e: Exception) {
        Log.e("SdkInitializer", "Failed to sign out: ${e.message}", e)
    }
}

/**
 * Clears the Firestore persistence cache.
 */
fun clearFirestoreCache() {
    try {
        // Resolve the configured database name, falling back to "support-db"
        val databaseName = try {
            // If the name lookup throws, the literal "support-db" is used so clearing can still go
            // ahead.
            SdkInitializer.firestoreDatabaseName
        } catch (e: Exception) {
            "support-db"
        }
        val db = if (databaseName == "(default)") {
            FirebaseFirestore.getInstance()
        } else {
            FirebaseFirestore.getInstance(FirebaseApp.getInstance(), databaseName)
        }

        // Firestore clears its cache only once the instance is terminated; the next getInstance
        // call starts a new one. The outcome is logged when the tasks finish.
        db.terminate()
            .continueWithTask { db.clearPersistence() }
            .addOnSuccessListener { Log.d("SdkInitializer", "Firestore cache cleared successfully") }
            .addOnFailureListener { e -> Log.w("SdkInitializer", "Could not clear Firestore cache: ${e.message}") }
    } catch (e: Exception) {
        Log.w("SdkInitializer", "Could not clear Firestore cache: ${e.message}")
    }
}

/**
 * Configure Coil ImageLoader with memory and disk caching.
 */
fun initializeImageLoader() {
    // setSafe installs this factory without replacing a singleton loader that already exists. The
    // factory runs lazily, on first use, with the Context it is given.
    SingletonImageLoader.setSafe { context ->
        ImageLoader.Builder(context)
            .memoryCache {
                MemoryCache.Builder()
                    .maxSizePercent(context, 0.25) // Use 25% of available memory
                    .build()
            }
            .diskCache {
                // The disk cache lives under cacheDir/image_cache and is capped at 50 × 1024 ×
                // 1024 = 52,428,800 bytes.
                DiskCache.Builder()
                    .directory(context.cacheDir.resolve("image_cache").toOkioPath())
                    .maxSizeBytes(50 * 1024 * 1024) // 50MB max disk cache
                    .build()
            }
            .crossfade(true)
            .build()
    }

    Log.d("SdkInitializer", "ImageLoader initialized with caching")
}

/**
 * Update FCM token in customer's profile for push notifications.
 * Stores token in the "customers" collection in the (default) database.
 */
suspend fun updateFcmTokenInFirestore(token: String) {
    try {
        val userId = SdkInitializer.userId

        // Always use (default) database for customers collection
        val db = FirebaseFirestore.getInstance()

        // Firestore update only modifies an existing document, so a customer with no document here
        // makes this call fail.
        db.collection("customers")
            .document(userId)
            .update("fcmToken", token)
            .await()

        Log.d("SdkInitializer", "FCM token updated successfully for customer: $userId in (default) database")
    } catch (e: Exception) {
        Log.e("SdkInitializer", "Failed to update FCM token: ${e.message}", e)
        // Like sign-in, this rethrows, so callers of the FCM update must handle the failure
        // themselves.
        throw e
    }
}

/**
 * Update language preference in the conversation document.
 * Stores language in the "preferredLanguage" field.
 */
suspend fun updateLanguageInFirestore(lang: String) {
    try {
        val userId = SdkInitializer.userId
        val databaseName = SdkInitializer.firestoreDatabaseName
        // The database is chosen the same way as in the other helpers, but here a failed name
        // lookup throws into the catch instead of falling back.
        val db = if (databaseName == "(default)") {
            FirebaseFirestore.getInstance()
        } else {
            FirebaseFirestore.getInstance(FirebaseApp.getInstance(), databaseName)
        }

        // Update the conversation document
        db.collection("conversations")
            .document(userId)
            .update("preferredLanguage", lang)
            .await()

        Log.d("SdkInitializer", "Language preference updated to '$lang' in conversation document ($databaseName)")
    } catch (e: Exception) {
        // The error is swallowed, so a missing conversation document or a failed write is
        // invisible to the caller.
        Log.e("SdkInitializer", "Failed to update language preference: ${e.message}", e)
    }
}

/**
 * Fetch language preference from the conversation document.
 * Returns the current preferredLanguage or empty string if not set or on error.
 */
suspend fun fetchLanguageFromFirestore(): String {
    return try {
        val userId = SdkInitializer.userId
        val databaseName = SdkInitializer.firestoreDatabaseName
        val db = if (databaseName == "(default)") {
            FirebaseFirestore.getInstance()
        } else {
            FirebaseFirestore.getInstance(FirebaseApp.getInstance(), databaseName)
        }

        val doc = db.collection("conversations")
            .document(userId)
            .get()
            .await()

        // An empty string covers a missing document, a missing field, and (through the catch) any
        // error alike.
        doc.getString("preferredLanguage") ?: ""
    } catch (e: Exception) {
        Log.e("SdkInitializer", "Failed to fetch language preference: ${e.message}", e)
        ""
    }
}
