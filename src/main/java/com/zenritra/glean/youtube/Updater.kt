/*
 * Periodically asks the server for a newer build, downloads and verifies the APK, and reinstalls
 * the app through a PackageInstaller session at a moment UpdateRules allows. init schedules the
 * first check after 30 seconds and then every 6 hours. check does the network work on its own
 * thread, with busy letting only one run at a time. A verified APK waits in ready until tryInstall
 * is triggered by a finished check, a playback stop or the app being hidden. The session reports
 * back through a broadcast that onInstallStatus turns into a confirmation screen, a notification
 * or a recorded failure.
 */
package com.zenritra.glean.youtube

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.IntentCompat
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 앱이 스스로 최신 버전으로 다시 깔린다.
 *
 * 재생 중이거나 화면이 보이는 동안에는 설치를 미룬다.
 */
object Updater {

    private const val TAG = "update"

    /**
     * Used both as the cached file name and as the entry name written into the install session;
     * the download goes to the same name with a .part suffix.
     */
    private const val FILE_NAME = "glean-youtube.apk"
    private const val FIRST_CHECK_MS = 30_000L
    /**
     * 6 × 60 × 60,000 ms = 21,600,000 ms, which is six hours; it is both the periodic interval and
     * the threshold in checkIfDue.
     */
    private const val CHECK_EVERY_MS = 6 * 60 * 60_000L

    /**
     * Set by init; any method that touches app before init throws because the lateinit property is
     * unset.
     */
    private lateinit var app: Context
    /**
     * Every delayed retry and every status callback is posted here, so they run on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Claimed with compareAndSet in check and released in its finally block, so overlapping checks
     * are dropped rather than queued.
     */
    private val busy = AtomicBoolean(false)

    // 재생이 마지막으로 멈춘 시각(ms).
    private var lastPlayingAt: Long = 0
    /**
     * Last reported playback state; onPlayback ignores repeated reports of the same state.
     */
    private var playing = false
    // 받아서 검증을 마치고 설치를 기다리는 APK.
    @Volatile private var ready: Pair<UpdateRules.Release, File>? = null
    // 사람이 '지금 확인'을 눌렀나. 결과를 보여 주고, 설치 대기를 알린다.
    private var manualInstall = false
    // 이번에 우리가 연 설치 세션. 없으면 -1.
    @Volatile private var sessionId = -1

    /** 상태 글자를 받는 콜백. */
    var status: ((String) -> Unit)? = null

    fun init(context: Context) {
        // Keeps the application context, not the caller's, because the object outlives any single
        // screen.
        app = context.applicationContext
        main.postDelayed({ periodic() }, FIRST_CHECK_MS)
    }

    private fun periodic() {
        // The check returns at once because its work runs on a thread, so the next run is always
        // scheduled, whatever the result.
        check(manual = false)
        main.postDelayed({ periodic() }, CHECK_EVERY_MS)
    }

    /** 마지막 확인 뒤 6시간이 지났을 때만 확인한다. */
    fun checkIfDue() {
        // lastUpdateCheck is written at the start of every attempt, including failed ones, so a
        // failure also postpones the next due check.
        if (System.currentTimeMillis() - Settings.lastUpdateCheck > CHECK_EVERY_MS)
            check(manual = false)
    }

    /** 재생 시작/정지. 멈춘 시각을 잡아 두고, 받아 둔 것이 있으면 2분 뒤 설치를 다시 시도한다. */
    fun onPlayback(nowPlaying: Boolean) {
        // Only changes count; a stop after a stop does nothing, so the retry is scheduled once per
        // stop.
        if (nowPlaying == playing) return
        playing = nowPlaying
        if (nowPlaying) return
        lastPlayingAt = System.currentTimeMillis()
        // 121,000 ms is just past two minutes after the stop that was just recorded.
        if (ready != null) main.postDelayed({ tryInstall() }, 121_000L)
    }

    /** 앱이 가려지면 5초 뒤 설치를 시도한다. */
    fun onAppHidden() {
        if (ready != null) main.postDelayed({ tryInstall() }, 5_000)
    }

    /** @param manual 버튼. 결과를 사람이 봐야 하고, 정 안 되면 '대기 중'을 밝혀야 한다. */
    fun check(manual: Boolean) {
        if (BuildConfig.APP_TOKEN.isEmpty()) {
            // 토큰 없이 만든 빌드는 서버에 묻지 않는다.
            if (manual) say(app.getString(R.string.update_state_failed, "앱 토큰 없음(개발 빌드)"))
            return
        }
        // A manual press during a running check returns here with no status message.
        if (!busy.compareAndSet(false, true)) return
        if (manual) {
            // Stays true until tryInstall actually starts an install, so each deferral in between
            // reports the waiting state.
            manualInstall = true
            say(app.getString(R.string.settings_checking))
        }
        thread(name = "app-update") {
            try {
                Settings.lastUpdateCheck = System.currentTimeMillis()
                val installed = getAppVersion(app).code
                val reply = Net.get(UpdateRules.INFO_PATH)
                // error() throws IllegalStateException, which the catch below turns into a log
                // line and, for manual checks, a failure message.
                if (reply.code != 200) error("HTTP ${reply.code}")
                val (release, message) = UpdateRules.parseInfo(reply.text, installed)

                if (release == null) {
                    Log.i(TAG, "확인: $message")
                    // A message starting with "최신" shows the up-to-date text; any other message is
                    // shown as a failure.
                    if (manual)
                        say(
                            app.getString(
                                if (message.startsWith("최신")) R.string.update_state_latest
                                else R.string.update_state_failed, message,
                            ),
                        )
                    return@thread
                }
                Log.i(TAG, "새 버전 v${release.version} (코드 ${release.code}) — 깔린 코드 $installed")
                // Posted even for automatic checks, so an attached status callback sees every
                // found version.
                say(app.getString(R.string.update_state_found, release.version))

                // Order matters: ready is published only after the size, digest, package and
                // version checks all pass.
                val apk = download(release)
                checkArchive(apk, release)
                ready = release to apk
                main.post { tryInstall() }
            } catch (e: Exception) {
                Log.i(TAG, "확인·받기 실패: ${e.javaClass.simpleName} ${e.message.orEmpty().take(120)}")
                // 자동 확인은 조용하다.
                if (manual) say(app.getString(R.string.update_state_failed, e.javaClass.simpleName))
            } finally {
                // Runs on the early return@thread as well, so busy is always released.
                busy.set(false)
            }
        }
    }

    /**
     * Does nothing while no status callback is set.
     */
    private fun say(text: String) = main.post { status?.invoke(text) }

    // ----------------------------------------------------------------- 받기

    private fun download(release: UpdateRules.Release): File {
        val dir = File(app.cacheDir, "update").apply { mkdirs() }
        val apk = File(dir, FILE_NAME)

        // 지난번에 끝까지 받아 두고 설치를 못 했다면 다시 받을 이유가 없다.
        if (apk.length() == release.size &&
            UpdateRules.sameDigest(release.sha256, sha256(apk))
        ) return apk

        // Clears any leftover .part file or stale APK before a fresh download.
        dir.listFiles()?.forEach { it.delete() }
        val part = File(dir, "$FILE_NAME.part")
        val digest = MessageDigest.getInstance("SHA-256")
        // The digest is fed from each chunk the callback receives, so the file is not read a
        // second time to hash it.
        val got = Net.download(UpdateRules.DOWNLOAD_PATH, part, release.size) { buf, n ->
            digest.update(buf, 0, n)
        }
        if (got != release.size)
            error("길이 다름 $got ≠ ${release.size}")
        if (!UpdateRules.sameDigest(release.sha256, digest.digest()))
            error("SHA-256 다름")
        part.renameTo(apk)
        Log.i(TAG, "받음: ${got}바이트, SHA-256 일치")
        return apk
    }

    private fun sha256(file: File): ByteArray =
        MessageDigest.getInstance("SHA-256").apply {
            file.inputStream().use { s ->
                val b = ByteArray(65536)
                // read returns -1 at end of stream; chunks are 64 KiB.
                while (true) { val n = s.read(b); if (n < 0) break; update(b, 0, n) }
            }
        }.digest()

    /** 받은 APK 가 이 앱의, 지금 깔린 것보다 새 버전인지 본다. */
    private fun checkArchive(apk: File, release: UpdateRules.Release) {
        // Returns null for a file that cannot be parsed as a package.
        val info = app.packageManager.getPackageArchiveInfo(apk.path, 0)
            ?: error("APK 로 읽지 못함")
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        if (info.packageName != app.packageName) error("다른 앱의 APK(${info.packageName})")
        // Example: with 41 installed and the server announcing 42, an APK with code 42 passes,
        // while 41, or 43 (not the announced code), throws.
        if (code != release.code || code <= getAppVersion(app).code)
            error("버전 코드가 맞지 않음($code)")
    }

    // ----------------------------------------------------------------- 설치

    private fun tryInstall() {
        val (release, apk) = ready ?: return
        // If the cached file has disappeared, the pending update is dropped and must be found
        // again by a later check.
        if (!apk.isFile) { ready = null; return }

        // Without permission to install from this source, ready is kept and a notification opens
        // the settings screen, so a later trigger can retry.
        if (!app.packageManager.canRequestPackageInstalls()) {
            Log.i(TAG, "'이 출처 허용'이 없음 → 알림으로 안내")
            Notifier.update(
                app,
                app.getString(R.string.update_permission_title),
                app.getString(R.string.update_permission_body),
                Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${app.packageName}"),
                ),
            )
            return
        }

        val viewing = MainActivity.visible != null
        val now = System.currentTimeMillis()
        if (!UpdateRules.canInstallNow(playing, lastPlayingAt, now, viewing, manualInstall)) {
            Log.i(TAG, "설치를 미룸(재생 중=$playing, 화면 보임=$viewing)")
            if (manualInstall) say(app.getString(R.string.update_state_waiting))
            return
        }
        // Cleared before the install thread starts, so a second trigger cannot start a second
        // session. A failed session does not restore it, and the next check can reuse the cached
        // APK if its digest still matches.
        ready = null
        manualInstall = false

        thread(name = "app-install") {
            try {
                install(apk)
                Log.i(TAG, "v${release.version} 설치 세션에 넘김")
            } catch (e: Exception) {
                Log.i(TAG, "설치 세션 실패: ${e.javaClass.simpleName}")
                Events.record("update_failed",
                    JSONObject().put("step", "session").put("error", e.javaClass.simpleName))
            }
        }
    }

    private fun install(apk: File) {
        val installer = app.packageManager.packageInstaller

        // 이전 시도가 남긴 우리 세션을 치운다.
        installer.mySessions.forEach { stale ->
            runCatching { installer.abandonSession(stale.sessionId) }
        }

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(app.packageName)
        params.setSize(apk.length())
        if (Build.VERSION.SDK_INT >= 31)
            // On API 31 and later, the system may install without asking; otherwise the session
            // reports that user action is needed, which onInstallStatus handles as CONFIRM.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)

        val id = installer.createSession(params)
        try {
            installer.openSession(id).use { session ->
                session.openWrite(FILE_NAME, 0, apk.length()).use { s ->
                    apk.inputStream().use { it.copyTo(s) }
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(s)
                }
                // The session id as request code gives each session its own PendingIntent;
                // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
                val pending = PendingIntent.getBroadcast(
                    app, id,
                    Intent(app, UpdateReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0),
                )
                // Recorded before commit, because the result broadcast can arrive at any time
                // after it.
                sessionId = id
                session.commit(pending.intentSender)
            }
        } catch (e: Exception) {
            // 절반만 쓰인 세션이 스토리지를 쥐고 있게 두지 않는다.
            sessionId = -1
            runCatching { installer.abandonSession(id) }
            // Rethrown so tryInstall logs the failure and records an update_failed event.
            throw e
        }
    }

    // ---------------------------------------------------------------- 결과

    /** 설치 세션이 답을 했다. */
    fun onInstallStatus(context: Context, intent: Intent) {
        val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // A missing status is treated as failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val verdict = UpdateRules.verdict(status)
        val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        Log.i(TAG, "설치 세션 $id: ${verdict.note} ${detail.take(200)}")

        when (verdict.step) {
            UpdateRules.Step.CONFIRM -> {
                // Without a confirmation intent there is nothing to show, so the callback ends
                // here.
                val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                    ?: return
                // 보이는 화면이 있으면 바로 띄우고, 없으면 알림으로 남긴다.
                val visible = MainActivity.visible
                if (visible != null) {
                    // A failure to start the confirmation screen is swallowed, and no notification
                    // is posted in its place.
                    runCatching { visible.startActivity(confirm) }
                } else {
                    Notifier.update(
                        context,
                        context.getString(R.string.update_ready_title),
                        context.getString(R.string.update_ready_body),
                        confirm,
                    )
                }
            }
            UpdateRules.Step.DONE -> {
                sessionId = -1
            }
            UpdateRules.Step.REFUSED, UpdateRules.Step.OTHER -> {
                sessionId = -1
                // The raw installer status is recorded so refused and unknown results can be told
                // apart.
                Events.record("update_failed",
                    JSONObject().put("step", "install").put("status", status))
            }
        }
    }
}
