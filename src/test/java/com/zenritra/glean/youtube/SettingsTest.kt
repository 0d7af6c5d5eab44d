package com.zenritra.glean.youtube

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    private fun open(): Activity {
        val intent = Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.packageName)
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
    }

    private fun Activity.press(label: String) =
        find(window.decorView, label)!!.performClick()

    @Test fun theSettingsScreenShowsTheAppAndDoesWhatItsButtonsSay() {
        launch()
        val reports = startStub()
        val a = open()
        val all = views(a.window.decorView)
        val texts = all.filterIsInstance<TextView>().map { it.text.toString() }
        for (t in listOf("1.0 (1)", "rev 1 (apk)", Settings.installId)) assertTrue(t, t in texts)
        all.filterIsInstance<Switch>().single().performClick()
        Settings.init(app)
        assertTrue(Settings.autoSend)
        val note = all.filterIsInstance<EditText>().single()
        note.setText("소리가 끊김")
        a.press("보고 보내기")
        assertEquals("", note.text.toString())
        waitFor("report stored") { reports.listFiles()?.any { "소리가 끊김" in it.readText() } == true }
        a.press("로그 공유")
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.zenritra.glean.youtube.fileprovider", "${uri.scheme}://${uri.authority}")
        a.press("새로 고침")
        assertEquals(1, shadowOf(Web.view!!).reloadInvocations)
        assertTrue(a.isFinishing)
        assertTrue(open().apply { press("닫기") }.isFinishing)
    }
}
