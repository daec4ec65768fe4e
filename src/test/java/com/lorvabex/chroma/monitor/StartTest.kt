package com.lorvabex.chroma.monitor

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
        val logo = activity.window.decorView.all().filterIsInstance<ImageView>().first()
        assertEquals(R.drawable.chroma_logo, shadowOf(logo.drawable).createdFromResId)
    }

    @Test
    fun backOnTheConnectScreenCloses() {
        val activity = launch()
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
