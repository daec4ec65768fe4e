package com.lorvabex.chroma.monitor

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.net.ConnectivityManager
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import com.lorvabex.chroma.monitor.stubs.CameraAccessPoint
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectTest : StandIns() {
    @Test
    fun connectJoinsTheCameraWifiAndGoesLive() {
        camera.start()
        // The access point is on with the default password, so the join succeeds, and goLive spins
        // until the camera page is visible.
        val app = launch().goLive()
        assertEquals("http://10.42.0.1:8080/", shadowOf(app.web).lastLoadedUrl)
        assertEquals("X100 Studio, live camera screen", app.web.contentDescription)
        // A successful Wi-Fi join leaves the whole process bound to the joined network.
        assertNotNull(app.boundNetwork())
        // The bitwise and is nonzero only when the keep-screen-on flag is set on the window.
        assertTrue(app.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun noAccessPointOrAWrongPasswordJoinsNothing() {
        val app = launch()
        // The access point is switched off after launch, so the shadow answers onUnavailable to
        // the app's Wi-Fi request.
        CameraAccessPoint.on = false
        app.tap("Connect")
        assertTrue(app.shows("No camera joined."))
        CameraAccessPoint.on = true
        // The app still sends the default passphrase, which no longer matches, so this join fails
        // too and the Connect button stays for another try.
        CameraAccessPoint.password = "not-the-saved-one"
        app.tap("Connect")
        assertTrue(app.shows("No camera joined."))
        assertTrue(app.shows("Connect"))
    }

    @Test
    fun joinedButNoCameraAnswerGivesUp() {
        // The camera is never started, so the Wi-Fi join succeeds but /info goes unanswered. until
        // moves the clock half a second per step, up to 400 steps, so the app can run out of
        // tries.
        val app = launch()
        app.tap("Connect")
        until { app.shows("Joined, but the camera didn't answer.") }
        // Giving up also releases the process binding.
        assertNull(app.boundNetwork())
    }

    @Test
    fun rotatingWhileAskingLeavesNoRetryBehind() {
        val app = launch()
        // joinAndAsk stops while /info is still in flight, and recreate then destroys that
        // activity.
        app.joinAndAsk()
        app.recreate()
        // The old screen's answer and retry arrive now, after its executor has shut down.
        Thread.sleep(300)
        // The test makes no assertions. It passes as long as delivering the old screen's late
        // answer and retry throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    @Test
    fun cancelOrBackDropsTheTryAndItsLateAnswer() {
        camera.start()
        val app = launch()
        // The same checks run twice, once dropping the try with the Cancel button and once with
        // Back. The camera is running, so a late answer really does arrive.
        for (drop in listOf({ app.view("Cancel").performClick() }, { @Suppress("DEPRECATION") app.onBackPressed() })) {
            app.joinAndAsk()
            assertTrue(app.shows("Cancel"))
            drop()
            // The camera's answer to the dropped try arrives now, and must change nothing.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // After the drop the screen is back at the start: WebView hidden and never loaded, and
            // no network bound.
            assertTrue(app.shows("Connect to your camera"))
            assertTrue(app.shows("Connect"))
            assertFalse(app.web.isShown)
            assertNull(shadowOf(app.web).lastLoadedUrl)
            assertNull(app.boundNetwork())
        }
    }

    @Test
    fun savedPasswordIsTheOneJoinedWith() {
        camera.start()
        // The access point now accepts only this passphrase, so goLive at the end succeeds only if
        // the saved password is sent.
        CameraAccessPoint.password = "s3cret"
        val app = launch()
        app.tap("Camera password")
        // The dialog opens prefilled with the password currently saved, which is the default here.
        assertEquals("chromamonitor", field.text.toString())
        field.setText("s3cret")
        press(BUTTON_POSITIVE)
        app.goLive()
    }

    @Test
    fun defaultAndABlankSaveBringBackTheDefaultPassword() {
        val app = launch()
        // Each helper opens a fresh dialog. saved() closes with the negative button so that
        // reading changes nothing.
        fun save(password: String) {
            app.tap("Camera password")
            field.setText(password)
            press(BUTTON_POSITIVE)
        }
        fun saved(): String {
            app.tap("Camera password")
            return field.text.toString().also { press(BUTTON_NEGATIVE) }
        }
        save("s3cret")
        assertEquals("s3cret", saved())
        app.tap("Camera password")
        // The neutral button resets to the default password.
        press(BUTTON_NEUTRAL)
        assertEquals("chromamonitor", saved())
        save("s3cret")
        // A whitespace-only save counts as blank and also brings back the default.
        save("  ")
        assertEquals("chromamonitor", saved())
    }

    @Test
    fun otherAddressGetsPort8080IsRememberedAndGoesLive() {
        camera.start()
        val app = launch()
        app.tap("Other address")
        // An empty address is dropped: no connecting starts and the screen stays as it was.
        field.setText("")
        press(BUTTON_POSITIVE)
        assertTrue(app.shows("Connect to your camera"))
        assertFalse(app.shows("Connecting"))

        app.tap("Other address")
        field.setText("127.0.0.1")
        press(BUTTON_POSITIVE)
        until { app.web.isShown }
        assertEquals("http://127.0.0.1:8080/", shadowOf(app.web).lastLoadedUrl)
        assertEquals("X100 Studio, live camera screen", app.web.contentDescription)
        // A typed address joins no Wi-Fi, so nothing is bound.
        assertNull(app.boundNetwork())
        app.tap("Other address")
        // Reopening the dialog shows the last address used.
        assertEquals("127.0.0.1", field.text.toString())
    }
}

/**
 * Returns null while the process is bound to no network.
 */
fun Activity.boundNetwork() = getSystemService(ConnectivityManager::class.java)!!.boundNetworkForProcess

/** Taps Connect and runs the app only until the camera has been joined and /info is being asked. */
fun Activity.joinAndAsk() {
    // Clicks without idling, and then runs single tasks, so the looper stops as soon as the asking
    // text shows and before any answer is handled.
    view("Connect").performClick()
    while (!shows("Connecting to the camera")) shadowOf(Looper.getMainLooper()).runOneTask()
}
