package com.zenritra.glean.youtube

import android.app.NotificationManager
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class IncidentTest : AppTest() {
    private fun s(id: Int) = app.getString(id)
    private fun ev(e: String) = Bridge.onMessage("""{"t":"ev","ev":"$e","ms":3000}""").also { shadowOf(Looper.getMainLooper()).idle() }
    private fun toast(id: Int) = waitFor(s(id)) { ShadowToast.getTextOfLatestToast() == s(id) }

    @Test fun incidentsAskByBannerOrNotificationAndReportsAreSentQueuedOrSentUnasked() {
        val reports = startStub()
        val a = launch().get()
        val root = a.window.decorView
        val queue = File(app.filesDir, "reports")
        a.onPictureInPictureModeChanged(true, a.resources.configuration)
        ev("stall_stuck")
        assertNull(find(root, s(R.string.incident_title)))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notifier.ID_INCIDENT)
        stopStub()
        n.actions[0].actionIntent.send()
        toast(R.string.incident_queued)
        assertEquals(1, queue.list()!!.size)
        startStub()
        Reporter.init(app)
        waitFor("flushed") { queue.list()!!.isEmpty() }
        assertEquals(1, reports.list()!!.size)

        a.onPictureInPictureModeChanged(false, a.resources.configuration)
        repeat(3) { ev("stall") }
        assertTrue(find(root, s(R.string.kind_stall_repeat) + " · " + s(R.string.incident_body)) != null)
        find(root, s(R.string.incident_always))!!.performClick()
        find(root, s(R.string.incident_send))!!.performClick()
        toast(R.string.incident_sent)
        assertNull(find(root, s(R.string.incident_title)))
        val sent = reports.listFiles()!!.map { it.readText() }.single { "\"kind\":\"stall_repeat\"" in it }
        assertEquals(3, sent.split("\"ev\":\"stall\"").size - 1)
        assertTrue("사고: stall_repeat" in sent)

        ev("ad_skip_failed")
        waitFor("sent unasked") { reports.list()!!.size == 3 }
        assertNull(find(root, s(R.string.incident_title)))
    }

    @Test fun aSentReportFlushesTheQueueUntilOneIsRefused() {
        val reports = startStub()
        val queue = File(app.filesDir, "reports").apply { mkdirs() }
        for ((i, body) in listOf("{}", "", "{}").withIndex()) File(queue, "report-$i.json").writeText(body)
        var ok: Boolean? = null
        Reporter.send("manual", System.currentTimeMillis(), null) { ok = it }
        waitFor("sent") { ok != null }
        assertEquals(true, ok)
        assertEquals(2, reports.list()!!.size)
        assertEquals(listOf("report-1.json", "report-2.json"), queue.list()!!.sorted())
    }

    @Test fun incidentRules() {
        val r = IncidentRules()
        val m = 60_000L
        assertNull(r.onEvent("stall", 0, 3000))
        assertNull(r.onEvent("stall", m, 2999))
        assertNull(r.onEvent("stall", 2 * m, 2999))
        assertNull(r.onEvent("stall", 4 * m, 3000))
        assertNull(r.onEvent("stall", 5 * m + 1, 3000))
        assertEquals("stall_repeat", r.onEvent("stall", 6 * m, 3000))
        for (t in 7..9) assertNull(r.onEvent("stall", t * m, 3000))
        assertEquals("stall_stuck", r.onEvent("stall_stuck", 9 * m))
        assertNull(r.onEvent("stall_stuck", 10 * m))
        assertEquals("stall_stuck", r.onEvent("stall_stuck", 39 * m))
        for (k in listOf("ad_skip_failed", "enforcement", "renderer_gone", "update_failed")) assertEquals(k, r.onEvent(k, 0))
        assertNull(r.onEvent("vid", 0))
    }
}
