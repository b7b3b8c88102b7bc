package com.pelritec.rensavik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import java.io.File
import java.io.FileOutputStream

/**
 * The host's part of starting the app under Robolectric, as the Android system does it: the
 * manifest's content providers (compose resources' context, Firebase's init) are created before
 * the activity starts.
 */
class ProvidersRule : ExternalResource() {
    override fun before() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        for (authority in listOf(".resources.AndroidContextProvider", ".firebaseinitprovider")) {
            ctx.contentResolver.acquireContentProviderClient(ctx.packageName + authority)!!.close()
        }
    }
}

/** Draws the activity's window into a PNG under target/screenshots (captureToImage hangs under Robolectric). */
fun AndroidComposeTestRule<*, *>.screenshot(name: String): File {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    runOnUiThread { view.draw(Canvas(bitmap)) }
    val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
