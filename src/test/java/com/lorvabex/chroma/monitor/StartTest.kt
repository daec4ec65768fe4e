package com.lorvabex.chroma.monitor

import android.util.TypedValue
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun connectScreenShowsTheLogoTextAndConnect() {
        val activity = launch()
        assertTrue(activity.shows("Connect to your camera"))
        assertTrue(activity.shows("Connect"))
        // R.java's id must name the logo in the packaged resources.
        assertEquals("chroma_logo", activity.resources.getResourceEntryName(R.drawable.chroma_logo))
        // The first ImageView in the view tree is taken as the logo, and createdFromResId ties its
        // drawable to that resource.
        val logo = activity.window.decorView.all().filterIsInstance<ImageView>().first()
        assertEquals(R.drawable.chroma_logo, shadowOf(logo.drawable).createdFromResId)
        // The launcher entry's label, and the app's own theme behind the screen.
        val entry = activity.packageManager.getActivityInfo(activity.componentName, 0)
        assertEquals("CHROMA Monitor", entry.loadLabel(activity.packageManager).toString())
        // Passing true resolves references, so data holds the final color value, which must equal
        // this opaque color.
        val background = TypedValue().also { activity.theme.resolveAttribute(android.R.attr.windowBackground, it, true) }
        assertEquals(0xFF0A0A0B.toInt(), background.data)
    }

    @Test
    fun backOnTheConnectScreenCloses() {
        val activity = launch()
        // On the connect screen, Back closes the activity with no confirming dialog.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
