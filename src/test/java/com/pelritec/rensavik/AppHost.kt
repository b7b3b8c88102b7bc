package com.pelritec.rensavik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.pelritec.rensavik.data.ConversationState
import com.pelritec.rensavik.utils.AndroidMediaCache
import org.robolectric.Shadows.shadowOf
import org.junit.rules.ExternalResource
import java.io.File
import java.io.FileOutputStream

/**
 * The host's part of starting the app under Robolectric, as the Android system does it: the
 * manifest's content providers (compose resources' context, Firebase's init) are created before
 * the activity starts. Each test gets a new Application in the same class loader, where a new process
 * would start with empty statics: the singletons holding the last app's folders (AndroidMediaCache's
 * instance, FileProvider's path cache) are emptied first.
 */
class ProvidersRule : ExternalResource() {
    override fun before() {
        AndroidMediaCache::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        for (authority in listOf(".resources.AndroidContextProvider", ".firebaseinitprovider")) {
            ctx.contentResolver.acquireContentProviderClient(ctx.packageName + authority)!!.close()
        }
    }
}

/** The support database the app is configured for. */
fun supportDb(): FirebaseFirestore = FirebaseFirestore.getInstance(FirebaseApp.getInstance(), "support-db")

/**
 * Starts the configured customer's chat afresh: the backend is in memory and outlives a test, so its
 * conversation, messages and tickets are deleted through the client API before the activity starts.
 */
class FreshChatRule(private val userId: String = "customer-001") : ExternalResource() {
    override fun before() {
        val db = supportDb()
        for (path in listOf("conversations/$userId/messages", "tickets")) {
            val registration = db.collection(path).addSnapshotListener { snapshot, _ ->
                snapshot?.documents?.forEach { db.document("$path/${it.id}").delete() }
            }
            shadowOf(Looper.getMainLooper()).idle()
            registration.remove()
        }
        db.document("conversations/$userId").delete()
        ConversationState.clear()
    }
}

/** Waits until a node matching [matcher] is in the tree. */
fun AndroidComposeTestRule<*, *>.waitFor(matcher: SemanticsMatcher) =
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/** Waits until no node matches [matcher]. */
fun AndroidComposeTestRule<*, *>.waitGone(matcher: SemanticsMatcher) =
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

/** Draws the activity's window into a PNG under target/screenshots (captureToImage hangs under Robolectric). */
fun AndroidComposeTestRule<*, *>.screenshot(name: String): File {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    runOnUiThread { view.draw(Canvas(bitmap)) }
    val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
