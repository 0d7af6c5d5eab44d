package com.zenritra.glean.youtube

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LinkTest : AppTest() {
    private fun loaded() = shadowOf(Web.view!!).lastLoadedUrl

    private fun send(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    @Test fun linksFromOtherAppsOpenAtTheirMobileAddress() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=5"))
        for (i in listOf(view, send("x"))) {
            val info = app.packageManager.resolveActivity(Intent(i).setPackage(app.packageName), 0)!!.activityInfo
            assertEquals(MainActivity::class.java.name, info.name)
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode)
        }
        val c = launch(view)
        assertEquals("https://m.youtube.com/watch?v=dQw4w9WgXcQ&t=5", loaded())
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/abcdefghijk")))
        assertEquals("https://m.youtube.com/watch?v=abcdefghijk", loaded())
        c.newIntent(send("이거 봐 https://youtu.be/dQw4w9WgXcQ?si=q1!"))
        assertEquals("https://m.youtube.com/watch?v=dQw4w9WgXcQ&si=q1", loaded())
        c.newIntent(send("링크 없음 https://example.com/watch?v=dQw4w9WgXcQ"))
        assertEquals("https://m.youtube.com/watch?v=dQw4w9WgXcQ&si=q1", loaded())
    }

    @Test fun inPageLinksStayGoOutsideOrAreBlocked() {
        launch()
        val v = Web.view!!
        val client = shadowOf(v).webViewClient
        shadowOf(app).clearNextStartedActivities()
        assertFalse(client.shouldOverrideUrlLoading(v, request("https://m.youtube.com/watch?v=dQw4w9WgXcQ")))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(v, request("https://example.com/a")))
        assertEquals("https://example.com/a", shadowOf(app).nextStartedActivity.dataString)
        for (url in listOf("intent://x#Intent;scheme=https;end", "market://details?id=x")) {
            assertTrue(client.shouldOverrideUrlLoading(v, request(url)))
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test fun navPolicyRules() {
        assertEquals("https://m.youtube.com/shorts/abc", NavPolicy.toMobile("http://youtube.com/shorts/abc"))
        assertEquals("https://m.youtube.com/", NavPolicy.toMobile("https://m.youtube.com"))
        for (url in listOf(null, "https://youtu.be/short", "https://youtu.be/a/abcdefghijk", "ftp://youtube.com/x",
                "https://youtube.com.example.net/watch?v=dQw4w9WgXcQ"))
            assertNull(url, NavPolicy.toMobile(url))
        assertEquals("https://m.youtube.com/watch?v=dQw4w9WgXcQ",
            NavPolicy.findLink("https://example.com/ (https://youtu.be/dQw4w9WgXcQ), https://youtu.be/abcdefghijk"))
        assertNull(NavPolicy.findLink(null))
        assertTrue(NavPolicy.isInApp("Music.YouTube.com"))
        for (host in listOf(null, "notyoutube.com", "youtube.com.example.net")) assertFalse(NavPolicy.isInApp(host))
        assertEquals(NavPolicy.Verdict.BLOCK, NavPolicy.verdict(Uri.parse("javascript:alert(1)")))
    }
}
