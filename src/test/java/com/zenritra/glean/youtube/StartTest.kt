package com.zenritra.glean.youtube

import android.webkit.RenderProcessGoneDetail
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    private fun client() = shadowOf(Web.view!!).webViewClient

    @Test fun startLoadsTheSiteWithTheBundledRules() {
        launch()
        for (line in listOf("WebView 만듦", "★대체 경로★", "시작 규칙 rev 1 (apk)", "불러오기 m.youtube.com/"))
            assertTrue(line, logHas(line))
        assertEquals("https://m.youtube.com/", shadowOf(Web.view!!).lastLoadedUrl)
        assertTrue(events().contains("\"ev\":\"rules_loaded\""))
        assertTrue(Log.file!!.readText().contains("시작 규칙"))
    }

    @Test fun blockedHostsAndPathsGetAnEmpty204() {
        launch()
        for (url in listOf("https://ad.doubleclick.net/x", "https://m.youtube.com/pagead/1?a=b"))
            assertEquals(url, 204, client().shouldInterceptRequest(Web.view!!, request(url))!!.statusCode)
        for (url in listOf("https://m.youtube.com/watch?v=x", "https://notdoubleclick.net/"))
            assertNull(url, client().shouldInterceptRequest(Web.view!!, request(url)))
    }

    @Test fun aLostRendererGetsANewWebViewAndTheSiteAgain() {
        val activity = launch().get()
        val old = Web.view!!
        client().onRenderProcessGone(old, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        val now = Web.view!!
        assertNotSame(old, now)
        assertEquals(activity, (now.context as android.content.MutableContextWrapper).baseContext)
        assertTrue(now.isAttachedToWindow)
        assertEquals("https://m.youtube.com/", shadowOf(now).lastLoadedUrl)
        assertTrue(events().contains("\"ev\":\"renderer_gone\""))
    }

    @Test fun eventsRotateAndTheOldFileIsPrunedAfterADay() {
        val dir = app.filesDir
        File(dir, "events.jsonl").writeText("x".repeat(2 * 1024 * 1024 + 1) + "\n")
        Events.record("vid", org.json.JSONObject().put("vid", "abc"))
        val old = File(dir, "events.old.jsonl")
        assertTrue(old.isFile)
        assertEquals(1, Events.between(0, Long.MAX_VALUE).size)
        Events.prune()
        assertTrue(old.isFile)
        old.setLastModified(System.currentTimeMillis() - Events.KEEP_MS - 1000)
        Events.prune()
        assertTrue(!old.exists())
    }
}
