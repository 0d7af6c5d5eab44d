/*
 * Keeps one shared WebView for the app's YouTube pages and moves it between activities by swapping
 * the base context of its MutableContextWrapper, so page state survives activity changes. `create`
 * sets it up once: settings, cookies, the two client classes, and script injection. Scripts are
 * registered to run at document start where supported; otherwise they are saved and run from
 * `onPageFinished`. `Rules.onChange` swaps the rules script in place, and `Client` blocks requests
 * and sorts navigations by the current rules. When the renderer dies, the view is destroyed and
 * the singleton cleared, so the next `obtain` builds a fresh one.
 */
package com.zenritra.glean.youtube

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.CustomViewCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import kotlin.math.abs
import org.json.JSONObject

object Web {
    private const val TAG = "web"

    /**
     * The single live WebView, or null before the first `obtain` and after a renderer loss; only
     * this object assigns it.
     */
    var view: BackgroundWebView? = null
        private set

    /**
     * Handle of the document-start rules script, kept so `applyRules` can remove it before adding
     * a new one.
     */
    private var rulesHandler: ScriptHandler? = null

    /**
     * Non-null only when document-start injection is unsupported; it then holds the asset script
     * texts that `onPageFinished` runs.
     */
    private var fallbackScripts: List<String>? = null

    var onShowCustom: ((View, CustomViewCallback) -> Unit)? = null
    var onHideCustom: (() -> Unit)? = null

    /**
     * Reuses the existing view if there is one. Pointing its wrapper at the given activity lets
     * activity-scoped features work. Removing it from any old parent lets the caller add it to a
     * new layout without an already-has-parent error.
     */
    fun obtain(activity: Context): BackgroundWebView {
        val v = view ?: create(activity.applicationContext).also { view = it }
        (v.context as MutableContextWrapper).baseContext = activity
        (v.parent as? ViewGroup)?.removeView(v)
        return v
    }

    /**
     * Resets the wrapper to the application context so the detached view does not keep the
     * activity alive.
     */
    fun detach(v: View) {
        (v.parent as? ViewGroup)?.removeView(v)
        ((v as? WebView)?.context as? MutableContextWrapper)?.baseContext =
            v.context.applicationContext
    }

    private fun create(app: Context): BackgroundWebView {
        val v = BackgroundWebView(MutableContextWrapper(app), "yt")
        v.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
        }
        CookieManager.getInstance().run {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(v, true)
        }
        // The `false` argument keeps the important priority even while the view is not visible.
        v.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)

        v.setBackgroundColor(0xFF0F0F0F.toInt())

        v.webViewClient = Client()
        v.webChromeClient = Chrome()

        registerInjection(v, app)

        Log.i(TAG, "WebView 만듦. UA=${v.settings.userAgentString} / ${Device.webViewVersion(app)}")
        // Registered only after the view exists; `applyRules` returns early while `view` is null.
        Rules.onChange = ::applyRules
        return v
    }

    private val SCRIPTS = listOf("inject/bridge.js", "inject/bg.js",
        "inject/mediasession-shim.js", "inject/monitor.js")

    private val ORIGINS = setOf("https://*.youtube.com", "https://youtube.com")

    private fun registerInjection(v: WebView, app: Context) {
        // Asset texts are read once, in this order, and injected in the same order.
        val scripts = SCRIPTS.map {
            app.assets.open(it).bufferedReader(Charsets.UTF_8).use { r -> r.readText() }
        }

        // Page messages are accepted only from the main frame of an in-app host.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            // Pages reach the app only through this listener; without the feature the app still
            // browses but receives no page events.
            WebViewCompat.addWebMessageListener(v, "glytNative", ORIGINS) { _, msg, origin, isMain, _ ->
                if (isMain && NavPolicy.isInApp(origin.host) && msg.type == WebMessageCompat.TYPE_STRING)
                    Bridge.onMessage(msg.data)
            }
        else Log.i(
            "inject",
            "★WEB_MESSAGE_LISTENER 미지원★ — 앱 연동(알림·PiP·이벤트) 없이 동작",
        )

        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            scripts.forEach { WebViewCompat.addDocumentStartJavaScript(v, it, ORIGINS) }
            // Rules are a separate script from the assets so they can be replaced alone.
            rulesHandler = WebViewCompat.addDocumentStartJavaScript(v, Rules.current.injection(), ORIGINS)
            Log.i("inject", "스크립트 주입 등록(문서 시작) — 규칙 rev ${Rules.current.rev}")
            return
        }
        // The fallback runs scripts after the page has loaded, so anything they do is applied
        // late.
        fallbackScripts = scripts
        Log.i(
            "inject",
            "★대체 경로★ DOCUMENT_START_SCRIPT 미지원 → onPageFinished 에서 evaluateJavascript"
                    + "(광고 차단 1층이 늦게 들어감)",
        )
    }

    /**
     * Only future page loads see the new bundle, because document-start scripts are not rerun on
     * the current page. On the fallback path nothing happens here; the next `onPageFinished` reads
     * `Rules.current` anyway.
     */
    private fun applyRules(bundle: RuleBundle) {
        val v = view ?: return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        rulesHandler?.remove()
        rulesHandler = WebViewCompat.addDocumentStartJavaScript(v, bundle.injection(), ORIGINS)
        Log.i("inject", "규칙 rev ${bundle.rev} 로 바꿔 끼움 — 다음 페이지 로드부터")
    }

    fun load(url: String) {
        val v = view ?: return
        Log.i("nav", "불러오기 ${Log.hostPath(url)}")
        v.loadUrl(url)
    }

    /**
     * For action "seek" and value 12.5, this evaluates `window.__glyt.cmd("seek", 12.5)`.
     * `JSONObject.quote` escapes the action as a JS string literal. The callback logs the result,
     * or 'no-script' if the page has no `__glyt.cmd`.
     */
    fun command(action: String, value: Double? = null, from: String = "") {
        val v = view ?: return
        val arg = if (value != null) ", $value" else ""
        v.evaluateJavascript(
            "window.__glyt&&window.__glyt.cmd?" +
                    "window.__glyt.cmd(${JSONObject.quote(action)}$arg):'no-script'",
        ) { Log.i("cmd", "$action${if (value != null) " $value" else ""} ← $from → $it") }
    }

    /**
     * The Kotlin Boolean interpolates as the JS literal true or false; a missing `__glyt.pip`
     * makes the expression a no-op.
     */
    fun pip(on: Boolean) {
        view?.evaluateJavascript(
            "window.__glyt&&window.__glyt.pip&&window.__glyt.pip($on)",
            null
        )
    }

    /**
     * Called after a renderer loss, whether or not the lost view was the current one.
     */
    var onRendererGone: (() -> Unit)? = null

    private class Chrome : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            Log.i(
                TAG,
                "페이지의 권한 요청(거부함): ${request.resources.joinToString()}",
            )
            // Every page permission request is denied.
            request.deny()
        }

        override fun onShowCustomView(view: View, cb: CustomViewCallback) {
            Log.i(TAG, "전체화면 들어감")
            // With no fullscreen handler set, the view is hidden again at once so the page leaves
            // fullscreen.
            onShowCustom?.invoke(view, cb) ?: cb.onCustomViewHidden()
        }

        override fun onHideCustomView() {
            Log.i(TAG, "전체화면 나옴")
            onHideCustom?.invoke()
        }

        /**
         * Replaces the default poster image with a 1×1 bitmap.
         */
        override fun getDefaultVideoPoster(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        // Page console output is swallowed.
        override fun onConsoleMessage(m: ConsoleMessage): Boolean {
            return true
        }
    }

    private class Client : WebViewClient() {

        /**
         * Start time of the current two-second window; `scaleFixes` counts corrections made within
         * it.
         */
        private var scaleFixWindow = 0L
        private var scaleFixes = 0

        // Pulls the page scale back to the display density, at most three times per two seconds.
        override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
            val den = view.resources.displayMetrics.density
            // With density 3.0 and newScale 3.6, the ratio is 1.2, which exceeds the 1% tolerance,
            // so a correction follows.
            if (abs(newScale / den - 1f) <= 0.01f) return
            val now = SystemClock.elapsedRealtime()
            if (now - scaleFixWindow > 2_000) { scaleFixWindow = now; scaleFixes = 0 }
            // The fourth and later changes in one window are ignored, which stops a fight with a
            // page that keeps rescaling.
            if (++scaleFixes > 3) return
            // zoomBy(3.0/3.6 ≈ 0.833) brings the scale back to 3.0; posting runs it after this
            // callback returns.
            view.post { view.zoomBy(den / newScale) }
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? {
            // Read once so the enable check and the match use the same bundle.
            val rules = Rules.current
            if (!rules.blockEnabled) return null
            val u = request.url
            // For /api/stats?x=1 this gives "/api/stats?x=1"; without a query it is just
            // "/api/stats".
            val pathAndQuery = u.encodedPath.orEmpty() + (u.encodedQuery?.let { "?$it" } ?: "")
            // Blocked requests get an empty 204 response.
            return if (RulesLogic.shouldBlock(rules, u.host, pathAndQuery))
                WebResourceResponse("text/plain", "utf-8", 204, "No Content", emptyMap(),
                    ByteArrayInputStream(ByteArray(0)))
            else null
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Subframe navigations are never checked here and always load.
            if (!request.isForMainFrame) return false
            val u = request.url
            return when (NavPolicy.verdict(u)) {
                NavPolicy.Verdict.IN_APP -> false
                NavPolicy.Verdict.EXTERNAL -> {
                    Log.i("nav", "외부 브라우저로 ${Log.hostPath(u)}")
                    // Returning true cancels the load in the WebView after handing the URL off.
                    NavPolicy.openExternal(view.context, u)
                    true
                }
                NavPolicy.Verdict.BLOCK -> {
                    Log.i("nav", "막음: ${u.scheme}: 링크")
                    // The URL is neither loaded nor opened elsewhere.
                    true
                }
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            Log.i("nav", "페이지 시작 ${Log.hostPath(url)}")
        }

        override fun onPageFinished(view: WebView, url: String?) {
            Log.i("nav", "페이지 완료 ${Log.hostPath(url)}")
            // Writes cookies to storage after each page so the session persists if the process is
            // killed.
            CookieManager.getInstance().flush()

            val scripts = fallbackScripts
            // Injection runs only on in-app hosts. Asset scripts run first, then the current
            // rules.
            if (scripts != null && NavPolicy.isInApp(Uri.parse(url ?: "").host)) {
                scripts.forEach { view.evaluateJavascript(it, null) }
                view.evaluateJavascript(Rules.current.injection(), null)
            }
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            Log.i("nav", "주소 ${Log.hostPath(url)}")
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError,
        ) {
            Log.i("nav", "인증서 오류 종류=${error.primaryError} ${Log.hostPath(error.url)} — 연결을 끊음")
            // Any certificate error ends the load; it is never continued.
            handler.cancel()
        }

        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail,
        ): Boolean {
            val crashed = detail.didCrash()
            Log.i(
                TAG,
                "★렌더러 프로세스 종료★ ${if (crashed) "충돌" else "시스템이 죽임(메모리 부족 등)"}",
            )
            Events.record(
                "renderer_gone",
                JSONObject().put("crash", crashed).put("vid", Bridge.now.vid),
            )
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
            // Only the shared view's state is cleared. The rules handle belonged to the destroyed
            // view, and the bridge state is reset for the next view.
            if (view === Web.view) {
                Web.view = null
                rulesHandler = null
                Bridge.reset()
            }
            onRendererGone?.invoke()
            // Returning true tells the WebView the loss was handled; returning false would end the
            // app process.
            return true
        }
    }
}
