/*
 * Hosts the shared WebView from Web in a single activity, with a black full-screen layer above it
 * for video custom views and, when needed, a prompt banner. At creation it registers Web
 * callbacks, a Bridge now-playing listener and a Media3 controller for PlaybackService, then loads
 * a link from the launching intent or the mobile home page. Each now-playing update sets
 * keep-screen-on and rebuilds the PiP parameters. Leaving PiP records a timestamp, so an onStop
 * within 1.5 seconds pauses playback as a closed PiP window. Incident prompts are wired only
 * between onStart and onStop: a notification while in PiP, otherwise a bottom banner.
 */
package com.zenritra.glean.youtube

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Rational
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture

class MainActivity : ComponentActivity() {

    companion object {
        /** 지금 화면에 떠 있는 액티비티. */
        @Volatile var visible: MainActivity? = null
            private set
    }

    /**
     * Main-thread handler used to post and cancel the banner's 30-second auto-hide.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Future for the controller connected to PlaybackService's session; onDestroy hands it to
     * MediaController.releaseFuture.
     */
    private var controller: ListenableFuture<MediaController>? = null
    private lateinit var root: FrameLayout
    /**
     * Added after the WebView, and the WebView is always inserted at index 0, so this layer stays
     * on top even after a renderer-loss rebuild.
     */
    private lateinit var fullscreen: FrameLayout
    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Mirrors onPictureInPictureModeChanged; it picks the incident prompt route and blocks
     * keep-screen-on.
     */
    private var inPip = false

    /** PiP 에서 나온 시각. 그 직후의 onStop은 창을 닫은 것으로 보고 일시정지한다. */
    private var leftPipAt = 0L

    private var web: BackgroundWebView? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        root = FrameLayout(this).also { it.setBackgroundColor(0xFF0F0F0F.toInt()) }
        fullscreen = FrameLayout(this).also {
            it.setBackgroundColor(0xFF000000.toInt())
            it.visibility = View.GONE
        }
        setContentView(root)
        attachWeb()
        root.addView(fullscreen, FrameLayout.LayoutParams(-1, -1))

        // Bound references to this instance; onDestroy sets all three back to null.
        Web.onShowCustom = ::showCustom
        Web.onHideCustom = ::hideCustom
        // 렌더러가 죽으면 WebView 를 새로 만든다.
        Web.onRendererGone = {
            Log.i("ui", "렌더러가 죽어 WebView 를 새로 만듦")
            attachWeb()
            Web.load("https://m.youtube.com/")
        }
        // nowListener is a stored value so that this exact instance can be removed again in
        // onDestroy.
        Bridge.listeners.add(nowListener)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val v = web
                // Back closes full-screen video first, then steps back in web history. Otherwise
                // it moves the task to the background instead of finishing, so the activity and
                // playback stay alive.
                when {
                    customView != null -> hideCustom()
                    v != null && v.canGoBack() -> v.goBack()
                    else -> moveTaskToBack(true)
                }
            }
        })

        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 1; this class does not handle the result.
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        controller = MediaController.Builder(
            this, SessionToken(this, ComponentName(this, PlaybackService::class.java))
        ).buildAsync()

        // A link from the launching intent wins. Otherwise the home page loads only if the WebView
        // has no URL yet, so a page it already holds is kept.
        val link = linkFrom(intent)
        if (link != null) Web.load(link)
        else if (web?.url == null) Web.load("https://m.youtube.com/")

        // Applies PiP parameters from the current state at once, before any now-playing event
        // arrives.
        updatePip(Bridge.now)
    }

    /** WebView 를 새로 만들어 붙인다 (최초, 그리고 렌더러가 죽었을 때). */
    private fun attachWeb() {
        // The old view is detached before a new one is obtained, so only one WebView sits in root.
        web?.let { Web.detach(it) }
        val v = Web.obtain(this)
        root.addView(v, 0, FrameLayout.LayoutParams(-1, -1))
        web = v
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        linkFrom(intent)?.let { Web.load(it) }
    }

    /** 외부에서 들어온 인텐트에서 영상 주소를 뽑는다. */
    private fun linkFrom(intent: Intent?): String? = when (intent?.action) {
        // VIEW intents use the data URI, SEND intents use the shared text, and any other action
        // yields null, which onNewIntent ignores.
        Intent.ACTION_VIEW -> NavPolicy.toMobile(intent?.dataString)
        Intent.ACTION_SEND -> NavPolicy.findLink(intent?.getStringExtra(Intent.EXTRA_TEXT))
        else -> null
    }

    override fun onStart() {
        super.onStart()
        visible = this
        // 사고 묻기: PiP 창 안이면 알림으로, 아니면 화면 배너로.
        Reporter.prompt = { kind, at ->
            if (inPip) Notifier.incident(this, kind, at) else showIncident(kind, at)
        }
        Updater.checkIfDue()
        // 화면에 보일 때 규칙을 한 번 더 땡긴다.
        Rules.refresh("화면 보임", 10 * 60_000L)
    }

    override fun onStop() {
        super.onStop()
        if (visible === this) visible = null
        Reporter.prompt = null
        // PiP 에서 나온 직후의 onStop 이면 창을 닫은 것으로 보고 일시정지한다.
        if (SystemClock.elapsedRealtime() - leftPipAt < 1500) {
            Log.i("pip", "PiP 창을 닫음 → 일시정지")
            Web.command("pause", from = "PiP 닫음")
        }
        Updater.onAppHidden()
    }

    override fun onDestroy() {
        // Listeners and callbacks are cleared before the WebView is detached, so none of them
        // reaches a torn-down view.
        Bridge.listeners.remove(nowListener)
        Web.onShowCustom = null; Web.onHideCustom = null; Web.onRendererGone = null
        // hideCustom also calls onCustomViewHidden, letting the page leave its full-screen state.
        if (customView != null) hideCustom()
        web?.let { Web.detach(it) }
        web = null
        controller?.let { MediaController.releaseFuture(it) }
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.i("ui", "화면 바뀜 ${newConfig.screenWidthDp}×${newConfig.screenHeightDp}dp " +
                "sw=${newConfig.smallestScreenWidthDp} (${Device.screenClass(this)})")
    }

    private val nowListener: (NowPlaying) -> Unit = { onNowPlaying(it) }

    private fun onNowPlaying(now: NowPlaying) {
        // The screen stays on only for playing video outside PiP. Any other state clears the flag.
        if (now.playing && now.hasVideo && !inPip) {
            // 재생 중에는 잠들지 않게.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        updatePip(now)
    }

    private fun pipParams(now: NowPlaying): PictureInPictureParams {
        val b = PictureInPictureParams.Builder()
        if (now.width > 0 && now.height > 0) {
            // PiP 가 받아주는 비율은 0.42 ~ 2.39 뿐이라 여기에 맞춰 놓는다.
            val r = (now.width.toDouble() / now.height).coerceIn(0.42, 2.39)
            b.setAspectRatio(Rational((r * 1000).toInt(), 1000))
        } else {
            b.setAspectRatio(Rational(16, 9))
        }

        // PiP 의 재생/일시정지 버튼. 누르면 ActionReceiver 로 브로드캐스트가 간다.
        // Play and pause use separate request codes (30, 31) and actions, so neither PendingIntent
        // overwrites the other.
        fun action(icon: Int, idRes: Int, action: String, reqCode: Int): RemoteAction {
            val pi = PendingIntent.getBroadcast(
                this, reqCode, Intent(this, ActionReceiver::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val label = getString(idRes)
            return RemoteAction(Icon.createWithResource(this, icon), label, label, pi)
        }
        // A single action that shows the opposite of the current state: pause while playing, play
        // otherwise.
        b.setActions(listOf(
            if (now.playing) action(R.drawable.ic_pause, R.string.pip_pause, ActionReceiver.PIP_PAUSE, 31)
            else action(R.drawable.ic_play, R.string.pip_play, ActionReceiver.PIP_PLAY, 30)
        ))

        // On API 31+ the system enters PiP by itself when the user leaves, but only while video is
        // playing. onUserLeaveHint covers older versions.
        if (Build.VERSION.SDK_INT >= 31) {
            // 재생 중에만 자동 진입.
            b.setAutoEnterEnabled(now.playing && now.hasVideo)
            b.setSeamlessResizeEnabled(true)
        }
        // PiP 로 줄어드는 애니메이션이 영상 자리에서 시작하도록 원점을 넘겨 준다.
        web?.let { v ->
            val r = Rect()
            // getGlobalVisibleRect returns false when no part of the view is on screen; then no
            // hint is set.
            if (v.getGlobalVisibleRect(r)) b.setSourceRectHint(r)
        }
        return b.build()
    }

    private fun updatePip(now: NowPlaying) {
        // Does nothing on devices without the PiP feature, and any exception from applying the
        // parameters is dropped.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        runCatching { setPictureInPictureParams(pipParams(now)) }
    }

    // Android 11 이하 전용. 12부터는 autoEnter 가 이 길을 대신한다.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val now = Bridge.now
        if (Build.VERSION.SDK_INT < 31 && now.playing && now.hasVideo &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            runCatching { enterPictureInPictureMode(pipParams(now)) }
        }
    }

    override fun onPictureInPictureModeChanged(isInPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPip, newConfig)
        inPip = isInPip
        Log.i("pip", if (isInPip) "PiP 들어감" else "PiP 나옴")
        // The timestamp is set only on leaving PiP; onStop compares against it.
        if (!isInPip) leftPipAt = SystemClock.elapsedRealtime()
        Web.pip(isInPip)
        // The banner is hidden inside the PiP window and shown again on return. New prompts in PiP
        // go to a notification instead.
        banner?.visibility = if (isInPip) View.GONE else View.VISIBLE
        // 지금 값으로 화면 켜짐과 PiP 설정을 다시 맞춘다.
        onNowPlaying(Bridge.now)
    }

    /** 영상 전체화면. 폰에서 가로 영상이면 가로로 눕힌다. */
    fun showCustom(v: View, cb: WebChromeClient.CustomViewCallback) {
        // A second custom view replaces the first; hideCustom notifies the old callback before the
        // new one is stored.
        if (customView != null) hideCustom()
        customView = v; customCallback = cb
        fullscreen.addView(v, FrameLayout.LayoutParams(-1, -1))
        fullscreen.visibility = View.VISIBLE
        systemBars(false)
        val now = Bridge.now
        // Example: 1280×720 or an unknown width of 0 counts as wide; 720×1280 does not, so the
        // orientation is left alone.
        val vIsWide = now.width == 0 || now.width >= now.height   // 크기를 모르면 가로로 본다
        // Only screens with smallestScreenWidthDp under 600 are forced to landscape; hideCustom
        // restores UNSPECIFIED.
        if (resources.configuration.smallestScreenWidthDp < 600 && vIsWide) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    fun hideCustom() {
        // Returns at once without a custom view, so back, onDestroy and showCustom can call it
        // unconditionally.
        val v = customView ?: return
        fullscreen.removeView(v)
        fullscreen.visibility = View.GONE
        customView = null
        customCallback?.onCustomViewHidden()
        customCallback = null
        systemBars(true)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    private fun systemBars(show: Boolean) {
        val c = WindowCompat.getInsetsController(window, window.decorView)
        if (show) {
            c.show(WindowInsetsCompat.Type.systemBars())
        } else {
            // While hidden, the bars reappear briefly on a swipe instead of leaving full screen.
            c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            c.hide(WindowInsetsCompat.Type.systemBars())
        }
        if (Build.VERSION.SDK_INT >= 28) {
            // On API 28+ the hidden state lets video draw into the cutout's short edges; showing
            // restores the default mode.
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = if (show) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }

    /**
     * 사고 하나를 보낼지 묻는 배너. 30초 뒤 저절로 사라진다.
     */
    private fun showIncident(kind: String, at: Long) {
        // Only one banner is shown at a time. A new incident replaces the old one and its timer.
        banner?.let { root.removeView(it) }
        // Cancels the previous banner's pending hide, so an old timer cannot remove the new
        // banner.
        hideBanner?.let(main::removeCallbacks)
        fun dp(v: Int) = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(12), dp(8))
            background = GradientDrawable().apply {
                setColor(getColor(R.color.banner)); cornerRadius = dp(12).toFloat()
            }
            elevation = dp(6).toFloat()
        }
        box.addView(TextView(this).apply {
            text = getString(R.string.incident_title)
            setTextColor(0xFFFFFFFF.toInt()); textSize = 15f
        })
        box.addView(TextView(this).apply {
            text = "${Reporter.kindLabel(this@MainActivity, kind)} · ${getString(R.string.incident_body)}"
            setTextColor(0xFFBBBBBB.toInt()); textSize = 13f
        })
        // 체크하면 다음부터 묻지 않고 곧장 보낸다.
        val always = CheckBox(this).apply {
            text = getString(R.string.incident_always)
            setTextColor(0xFFDDDDDD.toInt()); textSize = 13f
        }
        box.addView(always)
        val row = LinearLayout(this).apply { gravity = Gravity.END }
        val hide = Runnable {
            banner?.let { root.removeView(it) }; banner = null
        }
        fun btn(res: Int, click: () -> Unit) = Button(this, null, android.R.attr.borderlessButtonStyle).apply {
            text = getString(res); setTextColor(getColor(R.color.accent)); setOnClickListener { click() }
        }
        // Both buttons cancel the 30-second timer before hiding, so the removal never runs twice.
        row.addView(btn(R.string.incident_ignore) { main.removeCallbacks(hide); hide.run() })
        row.addView(btn(R.string.incident_send) {
            main.removeCallbacks(hide); hide.run()
            // Checking "always" sets Settings.autoSend only when Send is pressed; Ignore leaves it
            // unchanged.
            if (always.isChecked) Settings.autoSend = true
            // The toast callback uses the application context, so it does not depend on this
            // activity still existing when Reporter answers.
            val appCtx = applicationContext
            Reporter.send(kind, at, null) { ok ->
                Toast.makeText(appCtx, if (ok) R.string.incident_sent else R.string.incident_queued, Toast.LENGTH_SHORT).show()
            }
        })
        box.addView(row)
        val lp = FrameLayout.LayoutParams(-1, -2,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            // The 72dp bottom margin raises the banner above the page's bottom edge.
            setMargins(dp(12), dp(12), dp(12), dp(72))
        }
        // Example: at 600dp wide the banner is 520dp. At 560dp or less it spans the width, minus
        // 12dp margins.
        if (resources.configuration.screenWidthDp > 560) lp.width = dp(520)   // 넓은 화면에선 너비를 줄인다
        root.addView(box, lp)
        banner = box
        hideBanner = hide
        main.postDelayed(hide, 30_000)
    }

    /**
     * The banner now on screen; hideBanner is its pending auto-hide, kept so a later banner can
     * cancel it.
     */
    private var banner: View? = null
    private var hideBanner: Runnable? = null
}
