package com.zenritra.glean.youtube

import android.app.NotificationManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

class UpdateTest : AppTest() {
    private val installer get() = app.packageManager.packageInstaller
    private fun notice() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(Notifier.ID_UPDATE)?.extras?.getString("android.title")

    /** Serves an APK of version code 2, announced as [code]. */
    private fun serve(code: Int = 2): File {
        val manifest = File(tmp.root, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="com.zenritra.glean.youtube" android:versionCode="2" android:versionName="1.1"/>""")
        val apk = File(tmp.root, "app.apk")
        assertEquals(0, ProcessBuilder("aapt", "package", "-f", "-M", manifest.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).start().waitFor())
        return startStub("--apk", apk.path, "--version", "1.1", "--code", "$code")
    }

    /** Presses Settings' 업데이트 확인; gives the status once [done]. */
    private fun checkFromSettings(done: (String) -> Boolean): String {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        find(activity.window.decorView, "업데이트 확인")!!.performClick()
        val status = field(activity, "updateStatus") as TextView
        waitFor("status") { done(status.text.toString()) }
        settle()
        return status.text.toString()
    }

    @Test fun settingsCheckDownloadsVerifiesAndInstallsANewerApk() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        serve()
        assertEquals("새 버전 1.1 받는 중…", checkFromSettings { it.startsWith("새 버전") })
        waitFor("session") { logHas("v1.1 설치 세션에 넘김") }
        assertTrue(logHas("SHA-256 일치"))
        val id = installer.allSessions.single().sessionId
        // The installer answers through the committed IntentSender.
        (field(Shadow.extract(installer.openSession(id)), "statusReceiver") as IntentSender).sendIntent(app, 0,
            Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null)
        settle()
        assertTrue(logHas("설치 세션 $id: 사용자 확인"))
        assertEquals("업데이트 준비됨", notice())

        stopStub()
        serve(1)
        assertEquals("최신 버전입니다 (최신(서버 1 ≤ 깔린 1))", checkFromSettings { it.startsWith("최신") })
    }

    @Test fun aDueCheckAtLaunchInstallsOnlyOnceTheAppIsHidden() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        serve()
        val main = launch()
        waitFor("deferred") { logHas("화면 보임=true") }
        assertTrue(installer.allSessions.isEmpty())
        main.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        waitFor("session") { installer.allSessions.size == 1 }
    }

    @Test fun noPermissionOrAWrongCodeOpensNoSession() {
        serve(3)
        assertEquals("확인 실패: IllegalStateException", checkFromSettings { it.startsWith("확인 실패") })
        assertTrue(logHas("버전 코드가 맞지 않음(2)"))
        stopStub()
        serve()
        checkFromSettings { it.startsWith("새 버전") }
        waitFor("notice") { notice() == "업데이트 설치 허용이 필요합니다" }
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test fun updateRules() {
        val ab = "AB".repeat(32)
        fun info(code: Int = 2, sha: String = ab, size: Int = 5) = UpdateRules.parseInfo(
            """{"available":true,"version":"1.1","code":$code,"sha256":"$sha","size":$size}""", 1)
        assertEquals("JSON 이 아님", UpdateRules.parseInfo("<html>", 1).second)
        assertEquals("서버에 APK 없음", UpdateRules.parseInfo("""{"available":false}""", 1).second)
        assertEquals("version/code 가 올바르지 않음", info(code = 0).second)
        assertEquals("sha256 이 16진수 64자가 아님", info(sha = ab + "0").second)
        assertEquals("size 가 1바이트~200MB 가 아님", info(size = 0).second)
        assertTrue(info(code = 1).second.startsWith("최신"))
        assertEquals(UpdateRules.Release("1.1", 2, ab.lowercase(), 5), info().first)
        assertTrue(UpdateRules.sameDigest(ab, ByteArray(32) { 0xab.toByte() }))
        assertFalse(UpdateRules.sameDigest(ab, ByteArray(32)))

        assertFalse(UpdateRules.canInstallNow(true, 0, 1_000_000, false, true))
        assertTrue(UpdateRules.canInstallNow(false, 999_000, 1_000_000, true, true))
        assertFalse(UpdateRules.canInstallNow(false, 0, 1_000_000, true, false))
        assertFalse(UpdateRules.canInstallNow(false, 1_000, 120_999, false, false))
        assertTrue(UpdateRules.canInstallNow(false, 1_000, 121_000, false, false))

        for ((status, step) in listOf(PackageInstaller.STATUS_SUCCESS to UpdateRules.Step.DONE,
                PackageInstaller.STATUS_PENDING_USER_ACTION to UpdateRules.Step.CONFIRM,
                PackageInstaller.STATUS_FAILURE_CONFLICT to UpdateRules.Step.REFUSED,
                PackageInstaller.STATUS_FAILURE to UpdateRules.Step.OTHER))
            assertEquals(step, UpdateRules.verdict(status).step)
    }
}
