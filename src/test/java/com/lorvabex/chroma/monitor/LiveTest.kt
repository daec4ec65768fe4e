package com.lorvabex.chroma.monitor

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_VOLUME_DOWN
import android.view.KeyEvent.KEYCODE_VOLUME_UP
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveTest : StandIns() {
    /**
     * The camera address goLive is expected to load. Reload checks compare against it.
     */
    private val page = "http://10.42.0.1:8080/"
    /**
     * The exact script the app must evaluate for the shutter. The guard makes it do nothing on a
     * page without window.chroma.
     */
    private val shutter = "window.chroma && window.chroma.action('shutter')"

    @Before
    fun cameraOn() {
        camera.start()
    }

    /** One watcher tick, and time for its /info answer to come back. */
    private fun tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The real sleep lets the fetch finish on its own thread, and idle() then delivers its
        // answer on the main thread.
        Thread.sleep(500)
        idle()
    }

    /**
     * Only isForMainFrame varies, so a test can tell a subresource failure apart from a failure of
     * the page itself.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(page)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val failed = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription() = "unreachable"
    }

    @Test
    fun twoMissesShowLostAndTheCameraAnsweringReloads() {
        val app = launch().goLive()
        camera.stop()
        // One missed answer is not enough; the overlay appears only after the second miss in a
        // row.
        tick()
        assertFalse(app.shows("Lost the camera"))
        tick()
        assertTrue(app.shows("Lost the camera"))
        app.web.loadUrl("about:blank") // the page that failed while the link was down
        camera.start()
        until { !app.shows("Lost the camera") }
        // Recovery must reload the camera page, not just hide the overlay over the blank one.
        assertEquals(page, shadowOf(app.web).lastLoadedUrl)
        assertTrue(app.web.isShown)
    }

    @Test
    fun failedMainFrameAndLostWifiShowLostOnlyWhileLive() {
        val app = launch().goLive()
        val client = app.web.webViewClient
        // A failed subresource is ignored, while a failed main frame shows Lost at once. The
        // camera is still running, so the next answer clears it.
        client.onReceivedError(app.web, request(mainFrame = false), failed)
        assertFalse(app.shows("Lost the camera"))
        client.onReceivedError(app.web, request(mainFrame = true), failed)
        assertTrue(app.shows("Lost the camera"))
        until { !app.shows("Lost the camera") }

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // single() requires that the app holds exactly one network callback, the one the
        // access-point shadow kept.
        val wifi = shadowOf(cm).networkCallbacks.single()
        val network = app.boundNetwork()!!
        wifi.onLost(network)
        idle()
        assertTrue(app.shows("Lost the camera"))

        // After Disconnect, the same error, a lost network and three ticks must not bring the
        // overlay back.
        app.tap("Disconnect")
        camera.stop()
        client.onReceivedError(app.web, request(mainFrame = true), failed)
        wifi.onLost(network)
        repeat(3) { tick() }
        assertFalse(app.shows("Lost the camera"))
    }

    @Test
    fun backAsksBeforeDisconnectingAndTheOverlayDisconnects() {
        val app = launch().goLive()
        @Suppress("DEPRECATION") app.onBackPressed()
        assertEquals("Disconnect from the camera?", shadowOf(dialog).title)
        // The negative button keeps the live screen.
        press(BUTTON_NEGATIVE)
        assertTrue(app.web.isShown)

        // Two routes to disconnect must end alike: Back then confirm, or the Disconnect button on
        // the Lost overlay.
        for (disconnect in listOf({ @Suppress("DEPRECATION") app.onBackPressed(); press(BUTTON_POSITIVE) },
                                  { camera.stop(); until { app.shows("Lost the camera") }; app.tap("Disconnect") })) {
            // The first route leaves the connect screen, so the second round goes live again
            // first.
            if (!app.web.isShown) app.goLive()
            disconnect()
            assertEquals("about:blank", shadowOf(app.web).lastLoadedUrl)
            assertNull(app.boundNetwork())
            assertTrue(app.shows("Connect to your camera"))
            assertFalse(app.web.isShown)
            assertEquals(0, app.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        }
    }

    @Test
    fun volumeKeysFireTheShutterOnlyWhileLive() {
        val app = launch()
        val up = KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_VOLUME_UP)
        // Before going live the key is not consumed, and no script has run.
        assertFalse(app.onKeyDown(KEYCODE_VOLUME_UP, up))
        assertNull(shadowOf(app.web).lastEvaluatedJavascript)

        app.goLive()
        assertTrue(app.onKeyDown(KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_VOLUME_DOWN)))
        assertEquals(shutter, shadowOf(app.web).lastEvaluatedJavascript)
        // Evaluates "0" as a marker. If the later repeat and key-up fired the shutter, the marker
        // would be replaced.
        app.web.evaluateJavascript("0", null)
        // changeTimeRepeat with a repeat count of 1 makes an auto-repeat. It is consumed but must
        // not fire again, and the key-up is consumed the same way.
        assertTrue(app.onKeyDown(KEYCODE_VOLUME_UP, KeyEvent.changeTimeRepeat(up, 0, 1)))
        assertTrue(app.onKeyUp(KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KEYCODE_VOLUME_UP)))
        assertEquals("0", shadowOf(app.web).lastEvaluatedJavascript)
    }

    @Test
    fun theLivePageCannotNavigateAway() {
        val app = launch().goLive()
        // Returning true makes the WebView keep the live page instead of following the link.
        assertTrue(app.web.webViewClient.shouldOverrideUrlLoading(app.web, request(mainFrame = true)))
    }

    @Test
    fun deniedLocalNetworkExplainsAndOpensTheAppSettings() {
        val app = launch()
        // A denied result for the local network permission, under request code 37, brings up an
        // explanation and a dialog.
        app.onRequestPermissionsResult(37, arrayOf("android.permission.ACCESS_LOCAL_NETWORK"), intArrayOf(PERMISSION_DENIED))
        assertTrue(app.shows("CHROMA Monitor needs the Nearby devices permission"))
        assertEquals("Allow Nearby devices", shadowOf(dialog).title)
        press(BUTTON_POSITIVE)
        // The positive button starts the system settings for this app's package.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.lorvabex.chroma.monitor", settings.dataString)
    }
}
