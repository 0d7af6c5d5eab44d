package com.zenritra.glean.youtube

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlaybackTest : AppTest() {
    private val playing = """{"t":"now","playing":true,"hasVideo":true,"width":1280,"height":720,
        "vid":"dQw4w9WgXcQ","title":"제목","author":"채널","position":12.5,"duration":200}"""

    private fun js() = shadowOf(Web.view!!).lastEvaluatedJavascript.orEmpty()

    /** The page answers the app's command, so its cmd line is logged. */
    private fun pageAnswers() = shadowOf(Web.view!!).lastEvaluatedJavascriptCallback.onReceiveValue("\"ok\"")

    private fun pipIntent(action: String, code: Int) = PendingIntent.getBroadcast(app, code,
        Intent(app, ActionReceiver::class.java).setAction(action), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)

    private fun keepsScreenOn(a: MainActivity) = a.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0

    @Test fun nowPlayingKeepsTheScreenOnSetsPipAndRecordsEvents() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val a = launch().get()
        Bridge.onMessage(playing)
        waitFor("screen kept on") { keepsScreenOn(a) }
        assertNotNull(pipIntent(ActionReceiver.PIP_PAUSE, 31))
        Bridge.onMessage(playing.replace("\"playing\":true", "\"playing\":false"))
        waitFor("screen let go") { !keepsScreenOn(a) }
        assertNotNull(pipIntent(ActionReceiver.PIP_PLAY, 30))
        Bridge.onMessage("""{"t":"ev","ev":"stall","ms":1200}""")
        assertTrue(events().contains("\"ms\":1200,"))
        assertTrue(events().contains("\"ev\":\"stall\""))
    }

    @Test fun theMediaSessionMirrorsThePageAndSendsItsCommandsBack() {
        val a = launch().get()
        Bridge.onMessage(playing)
        @Suppress("UNCHECKED_CAST")
        val future = field(a, "controller") as ListenableFuture<MediaController>
        waitFor("connected") { future.isDone }
        val c = future.get()
        waitFor("page state") { c.playWhenReady && c.mediaMetadata.title == "제목" }
        assertEquals(200_000L, c.duration)
        c.pause()
        waitFor("pause sent") { js().contains("cmd(\"pause\")") }
        pageAnswers()
        assertTrue(logHas("[cmd] pause ← 미디어 세션 → \"ok\""))
        c.seekTo(30_000)
        waitFor("seek sent") { js().contains("cmd(\"seek\", 30.0)") }
        c.seekToNext()
        waitFor("next sent") { js().contains("cmd(\"next\")") }
    }

    @Test fun pipButtonsReachThePageAndClosingPipPauses() {
        val controller = launch()
        val a = controller.get()
        ActionReceiver().onReceive(app, Intent(ActionReceiver.PIP_PLAY))
        assertTrue(js().contains("cmd(\"play\")"))
        a.onPictureInPictureModeChanged(true, Configuration())
        assertTrue(js().contains("pip(true)"))
        Bridge.onMessage(playing)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(!keepsScreenOn(a))
        a.onPictureInPictureModeChanged(false, Configuration())
        controller.pause().stop()
        assertTrue(js().contains("cmd(\"pause\")"))
        pageAnswers()
        assertTrue(logHas("pause ← PiP 닫음"))
    }
}
