/*
 * Appends each event as one JSON line carrying its time in "ts" and its name in "ev" to a file in
 * the app's internal files directory. Once that file passes 2MB it becomes the single old file.
 * Every event also goes through an IncidentRules detector, and any incident it reports is posted
 * to onIncident on the main thread. between reads the old file and then the current one, filtering
 * by "ts", and prune removes the old file after 24 hours without writes. init must run first to
 * set dir.
 */
package com.zenritra.glean.youtube

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import org.json.JSONObject

/**
 * 이벤트 로그(events.jsonl, 24h 롤링).
 */
object Events {
    private const val FILE = "events.jsonl"
    private const val OLD_FILE = "events.old.jsonl"

    /** 사건 감지 시 호출(메인 스레드). (reason, atMillis) */
    var onIncident: ((String, Long) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())

    private const val ROTATE_BYTES = 2 * 1024 * 1024L // 회전 임계 2MB

    /** 회전된 old 파일 보존 기간(24h) */
    const val KEEP_MS: Long = 24 * 60 * 60 * 1000L

    /**
     * between and prune throw if called before init; in record the failure is swallowed by
     * runCatching.
     */
    private lateinit var dir: File
    private val detector = IncidentRules()

    fun init(context: Context) {
        dir = context.filesDir
    }

    fun record(ev: String, data: JSONObject? = null) {
        val now = System.currentTimeMillis()
        // JSONObject.put mutates and returns the same object, so a caller's data gains "ts" and
        // "ev" keys, and existing ones are overwritten.
        val entry = (data ?: JSONObject()).put("ts", now).put("ev", ev)
        var incident: String?
        synchronized(this) {
            runCatching {
                val f = File(dir, FILE)
                // The size is checked before appending, so the file can exceed 2MB by one entry,
                // and each rotation discards the previous old file.
                if (f.length() > ROTATE_BYTES) {
                    File(dir, OLD_FILE).delete()
                    f.renameTo(File(dir, OLD_FILE))
                }
                File(dir, FILE).appendText(entry.toString() + "\n")
            }
            // Runs under the same lock because the detector keeps unsynchronized state, and it
            // runs even if the write failed. A stall without "ms" passes 0 and never counts toward
            // a repeat.
            incident = detector.onEvent(ev, now, data?.optLong("ms", 0L) ?: 0L)
        }
        if (ev != "vid") { // vid는 상시 로그 스트림에서 제외
            Log.i("ev", Log.scrub(entry.toString(), 400))
        }
        incident?.let { main.post { onIncident?.invoke(it, now) } }
    }

    /** [from, to] 구간 이벤트 (type/ev와 무관) */
    fun between(from: Long, to: Long): List<JSONObject> {
        synchronized(this) {
            val out = mutableListOf<JSONObject>()
            for (name in listOf(OLD_FILE, FILE)) {
                val f = File(dir, name)
                if (!f.isFile) continue
                // Lines that fail to parse are skipped, and a missing "ts" reads as 0.
                for (line in f.readLines()) {
                    val o = runCatching { JSONObject(line) }.getOrNull() ?: continue
                    val t = o.optLong("ts")
                    if (t in from..to) out.add(o)
                }
            }
            return out
        }
    }

    /** old 파일이 24h 지났으면 삭제 */
    fun prune() {
        synchronized(this) {
            val f = File(dir, OLD_FILE)
            // For example, an old file last written 25 hours ago is deleted, and one written 23
            // hours ago is kept.
            if (f.isFile && System.currentTimeMillis() - f.lastModified() > KEEP_MS) f.delete()
        }
    }
}
