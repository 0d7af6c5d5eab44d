package com.zenritra.glean.youtube

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * 사고 보고. 사고가 나면 자동 전송이 켜져 있으면 곧장 보내고, 아니면 보이는 화면([prompt])이나
 * 알림으로 묻는다. 서버에 닿지 않은 보고는 파일로 남겨 두었다가 다음에 보낸다.
 */
object Reporter {
    private const val TAG = "report"
    private const val PATH = "/api/v1/reports"
    private const val QUEUE_DIR = "reports"

    private lateinit var app: Context
    private val main = Handler(Looper.getMainLooper())

    /** 사고를 사람에게 묻는 자리 (kind, at) — MainActivity 가 보일 때만 있다. */
    var prompt: ((String, Long) -> Unit)? = null

    /** 앱 시작 때. 지난번에 못 보낸 보고를 보낸다. */
    fun init(context: Context) {
        app = context.applicationContext
        thread(name = "report-queue") { flushQueue() }
    }

    /** [Events.onIncident] — 메인 스레드. */
    fun onIncident(kind: String, at: Long) {
        Log.i(TAG, "사고: $kind")
        val ask = prompt
        when {
            Settings.autoSend -> send(kind, at, null) { }
            ask != null -> ask(kind, at)
            else -> Notifier.incident(app, kind, at)
        }
    }

    fun kindLabel(ctx: Context, kind: String): String = ctx.getString(when (kind) {
        "stall_repeat" -> R.string.kind_stall_repeat
        "stall_stuck" -> R.string.kind_stall_stuck
        "ad_skip_failed" -> R.string.kind_ad_skip_failed
        "enforcement" -> R.string.kind_enforcement
        "renderer_gone" -> R.string.kind_renderer_gone
        "update_failed" -> R.string.kind_update_failed
        "manual" -> R.string.kind_manual
        else -> R.string.kind_other
    })

    /**
     * 보고 하나를 만들어 보낸다. [beforeMs] 앞부터 [IncidentRules.AFTER_MS] 뒤까지의 이벤트와 로그를 싣는다.
     * [done] 은 메인 스레드에서, 서버가 받았으면 true, 못 닿아 남겨 두었으면 false.
     */
    fun send(kind: String, at: Long, note: String?, beforeMs: Long = IncidentRules.BEFORE_MS, done: (Boolean) -> Unit) {
        thread(name = "report") {
            val report = JSONObject()
                .put("kind", kind)
                .put("at", at)
                .put("note", note.orEmpty())
                .put("installId", Settings.installId)
                .put("app", getAppVersion(app).let { JSONObject().put("name", it.name).put("code", it.code) })
                .put("rulesRev", Rules.current.rev)
                .put("events", JSONArray(Events.between(at - beforeMs, at + IncidentRules.AFTER_MS)))
                .put("log", JSONArray(Log.snapshot()))
                .toString()
            val ok = post(report)
            if (ok) {
                Log.i(TAG, "보냄: $kind")
                flushQueue()
            } else {
                File(queueDir(), "report-$at-${System.nanoTime()}.json").writeText(report)
                Log.i(TAG, "서버에 닿지 않아 남겨 둠: $kind")
            }
            main.post { done(ok) }
        }
    }

    private fun queueDir() = File(app.filesDir, QUEUE_DIR).apply { mkdirs() }

    /** 남겨 둔 보고를 차례로 보낸다. 하나라도 못 닿으면 다음으로 미룬다. */
    @Synchronized
    private fun flushQueue() {
        for (f in queueDir().listFiles().orEmpty().sortedBy { it.name }) {
            if (!post(f.readText())) return
            f.delete()
            Log.i(TAG, "남겨 둔 보고를 보냄: ${f.name}")
        }
    }

    private fun post(report: String): Boolean =
        runCatching { Net.post(PATH, report).code in 200..299 }
            .onFailure { Log.i(TAG, "보내기 실패: ${it.javaClass.simpleName}") }
            .getOrDefault(false)
}
