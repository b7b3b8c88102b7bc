/*
 * Gives the Android implementation of Platform, naming it with the running SDK level.
 */
package com.pelritec.rensavik

import android.os.Build

class AndroidPlatform : Platform {
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
