/*
 * Hosts the shared Compose App UI on Android, enabling edge-to-edge layout before the normal
 * activity setup. The SDK is initialized first, with the user settings from the app's resources,
 * and App is composed only once that has finished.
 */
package com.pelritec.rensavik

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        lifecycleScope.launch {
            SdkInitializer.initialize(
                userId = getString(R.string.sdk_user_id),
                userName = getString(R.string.sdk_user_name),
                userEmail = getString(R.string.sdk_user_email).ifEmpty { null },
                userPhone = getString(R.string.sdk_user_phone).ifEmpty { null },
                preferredLanguage = getString(R.string.sdk_preferred_language),
                firestoreDatabase = getString(R.string.sdk_firestore_database),
                agoraAppId = getString(R.string.sdk_agora_app_id).ifEmpty { null }
            )
            setContent {
                App(onExit = { finish() })
            }
        }
    }
}
