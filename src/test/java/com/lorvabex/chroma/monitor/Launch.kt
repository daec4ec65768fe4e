package com.lorvabex.chroma.monitor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches the app from its launcher entry, prints what the first screen shows and
 * saves a picture of it as target/connect-screen.png. Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Launch {
    @Test
    fun start() {
        val activity = launch()
        println("${activity.packageManager.getApplicationLabel(activity.applicationInfo)} started")
        val screen = activity.window.decorView
        screen.all().filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }
            .forEach { println("  ${it.text}") }
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/connect-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/connect-screen.png")
    }
}
