package com.lorvabex.chroma.monitor

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.lorvabex.chroma.monitor.stubs.Camera
import com.lorvabex.chroma.monitor.stubs.CameraAccessPoint
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Launches the app as Android does: the activity that the manifest's launcher entry names. */
fun launch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val entry = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
    val activity = Class.forName(entry.name).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(activity, intent.setClassName(app, entry.name)).setup().get()
}

/** Each test starts with the camera's access point on at the default password, and the camera off. */
abstract class StandIns {
    val camera = Camera("X100 Studio")

    @Before
    fun accessPointOn() {
        CameraAccessPoint.on = true
        CameraAccessPoint.password = "chromamonitor"
    }

    @After
    fun cameraOff() = camera.stop()
}

/** Taps Connect and runs the app until it shows the camera page. */
fun Activity.goLive() = apply {
    tap("Connect")
    until { web.isShown }
}

fun View.all(): Sequence<View> = sequence {
    yield(this@all)
    if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all())
}

fun Activity.view(text: String): TextView =
    window.decorView.all().filterIsInstance<TextView>().first { it.text.toString() == text }

fun Activity.shows(text: String) = window.decorView.all().any { it is TextView && it.isShown && it.text.startsWith(text) }

val Activity.web: WebView get() = window.decorView.all().filterIsInstance<WebView>().first()

fun Activity.tap(text: String) {
    view(text).performClick()
    idle()
}

/** The field of the latest dialog, and a click on one of its buttons. */
val dialog: AlertDialog get() = ShadowAlertDialog.getLatestAlertDialog()
val field: EditText get() = (shadowOf(dialog).view as FrameLayout).getChildAt(0) as EditText
fun press(button: Int) {
    dialog.getButton(button).performClick()
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the app's fetches run and its clock move, half a second a step, until [done] holds. */
fun until(done: () -> Boolean) {
    repeat(400) {
        if (done()) return
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }
    fail("still waiting")
}
