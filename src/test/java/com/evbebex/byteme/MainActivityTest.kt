/*
 * Launches MainActivity under Robolectric and checks what it sets up on the engine's messenger.
 * The window must draw edge to edge, and there must be a handler for each plugin channel and for
 * the Firebase init channel. A deep link must reach Dart on request and then as onDeeplink calls,
 * and the plugin handlers must be gone after destroy.
 */
package com.evbebex.byteme

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val deeplink = "com.byteme.deeplink"
    private val pluginChannels = listOf(deeplink, "com.byteme.audio/streamplayer", "com.byteme.audio/player")

    /**
     * With a null uri the VIEW intent carries no data, as on a plain launch.
     */
    private fun launch(uri: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, uri?.let(Uri::parse))).setup()

    @Test
    fun launchDrawsEdgeToEdgeAndRegistersEveryChannel() {
        val activity = launch().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // False means the activity asked to draw behind the system bars.
        assertFalse(activity.window.decorFitsSystemWindows())
        (pluginChannels + "com.evbebex.byteme/firebase_init").forEach { assertTrue(it, messenger.hasHandler(it)) }
    }

    @Test
    fun deepLinksReachDart() {
        val controller = launch("byteme://open/first")
        val dart = FakeDart(controller.get().flutterEngine!!.dartExecutor.binaryMessenger)
        assertEquals(FakeDart.Reply("success", "byteme://open/first"), dart.call(deeplink, "getDeeplink"))

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("byteme://open/second")))
        // A MAIN intent has no URI, so it must add nothing; onDeeplink then holds only the two
        // VIEW links, in arrival order.
        controller.newIntent(Intent(Intent.ACTION_MAIN))

        assertEquals(listOf("byteme://open/first", "byteme://open/second"), dart.sent(deeplink, "onDeeplink"))
        // A registered handler still answers notImplemented for a method it does not know.
        assertEquals(FakeDart.Reply("notImplemented"), dart.call(deeplink, "openSettings"))
    }

    @Test
    fun firebaseInitializeAnswersTrue() {
        val dart = FakeDart(launch().get().flutterEngine!!.dartExecutor.binaryMessenger)
        assertEquals(FakeDart.Reply("success", true), dart.call("com.evbebex.byteme/firebase_init", "initialize"))
    }

    @Test
    fun destroyUnregistersEveryPlugin() {
        val controller = launch()
        val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        controller.pause().stop().destroy()
        // Only the plugin channels are checked here; the Firebase init channel is not in this
        // list.
        pluginChannels.forEach { assertFalse(it, messenger.hasHandler(it)) }
    }
}
