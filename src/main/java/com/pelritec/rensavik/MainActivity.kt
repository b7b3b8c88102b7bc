/*
 * Hosts the shared Compose App UI on Android, enabling edge-to-edge layout before the normal
 * activity setup and content composition.
 */
package com.pelritec.rensavik

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            App()
        }
    }
}
