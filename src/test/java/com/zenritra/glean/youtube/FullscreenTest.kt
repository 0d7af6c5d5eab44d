package com.zenritra.glean.youtube

import android.content.pm.ActivityInfo
import android.view.View
import android.webkit.WebChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FullscreenTest : AppTest() {
    @Test fun fullscreenVideoThenBackLeavesItThenGoesBackThenMovesTheTaskBack() {
        val a = launch().get()
        val web = shadowOf(Web.view!!)
        val video = View(a)
        var hidden = 0
        web.webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        assertTrue(video.isShown)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)

        web.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(video.isAttachedToWindow)
        assertEquals(1, hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
        assertEquals(0, web.goBackInvocations)

        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(shadowOf(a).isTaskMovedToBack)

        web.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }
}
