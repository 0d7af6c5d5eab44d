/*
 * Keeps the most recent 3000 timestamped lines in memory and appends each line to a UTF-8 text
 * file, using the external files directory or falling back to internal storage. Until init
 * supplies a context, lines wait in unwritten, capped at 500. Each call to i formats the line,
 * trims memory, and flushes under the object lock, then posts the line to listener on the main
 * thread. clear empties memory and truncates the file, and the next write reopens it in append
 * mode. scrub and hostPath strip URL queries and fragments before text is logged.
 */
package com.zenritra.glean.youtube

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Log {
    private const val MAX_MEMORY_LINES = 3000
    private const val FILE_NAME = "glean-youtube-log.txt"
    private const val OLD_FILE_NAME = "glean-youtube-log.old.txt"
    private const val ROTATE_BYTES = 4 * 1024 * 1024L

    private var appContext: Context? = null
    /**
     * Null means not yet opened or closed after a failure; flushLocked reopens it lazily.
     */
    private var writer: Writer? = null
    /** 로그 저장 파일 */
    var file: File? = null
        private set

    /**
     * SimpleDateFormat is not thread-safe, and it is only used inside the synchronized block in i.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val lines = ArrayDeque<String>()
    private val unwritten = ArrayList<String>()
    private val main = Handler(Looper.getMainLooper())

    /** 새 줄 실시간 전달(메인 스레드) */
    var listener: ((String) -> Unit)? = null

    /** 호출해 두면 로그를 메모리뿐 아니라 파일에도 남긴다 */
    fun init(context: Context) {
        synchronized(this) {
            if (appContext == null) appContext = context.applicationContext
        }
    }

    fun i(tag: String, message: String) {
        val line = synchronized(this) {
            // Newlines become spaces so each entry stays exactly one line in the file.
            val line = "${timeFormat.format(Date())} [$tag] ${message.replace('\n', ' ').replace('\r', ' ')}"
            lines.addLast(line)
            if (lines.size > MAX_MEMORY_LINES) lines.removeFirst()
            unwritten += line
            // Every call writes and flushes to disk on the caller's thread while holding the lock.
            flushLocked()
            line
        }
        main.post { listener?.invoke(line) }
    }

    fun snapshot(): List<String> = synchronized(this) { lines.toList() }

    /** 로그 전체 비우기(파일까지 0바이트로) */
    fun clear() {
        synchronized(this) {
            lines.clear()
            unwritten.clear()
            try { writer?.close() } catch (t: Throwable) {}
            writer = null
            // file keeps pointing at the emptied file, and because writer is null the next flush
            // calls openLocked to reopen it.
            try { file?.writeText("") } catch (t: Throwable) {}
        }
    }

    /** URL에서 호스트+경로만 남기고 쿼리·프래그먼트(토큰·서명)는 버린다 */
    fun hostPath(url: String?): String = hostPath(url?.let(Uri::parse))

    fun hostPath(uri: Uri?): String {
        uri ?: return "-"
        val scheme = uri.scheme ?: return "-"
        // Non-web schemes keep only the scheme, for example "data:(생략)".
        if (scheme != "http" && scheme != "https") return "$scheme:(생략)"
        return uri.host + (uri.path ?: "")
    }

    /** json 조각·로그 문자열에서 URL 토큰/서명만 잘라낸다.
     *  JSON 직렬화로 \/ 로 이스케이프된 URL을 먼저 풀어 둔다 */
    private val urlTail = Regex("""(https?://[^\s?#"'\\]+)[?#][^\s"'\\]*""")
    fun scrub(text: String, max: Int = 1500): String {
        val s = text.replace("\\/", "/").replace(urlTail, "$1?(생략)")
        // The marker is added after cutting, so the result can be longer than max.
        return if (s.length > max) s.take(max) + "…(잘림)" else s
    }

    // synchronized 내부에서만 호출
    private fun flushLocked() {
        val w = writer ?: openLocked() ?: run {
            // 아직 파일을 열 수 없다면(컨텍스트 준비 전) 너무 쌓이지 않게 최근 것만 유지
            if (unwritten.size > 500) unwritten.removeAt(0)
            return
        }
        try {
            for (line in unwritten) w.append(line).append('\n')
            w.flush()
            unwritten.clear()
        } catch (t: Exception) {
            try { w.close() } catch (t: Throwable) {}
            // unwritten is not cleared, so the queued lines are written again on the next flush.
            writer = null // 다음 기회에 다시 시도
        }
    }

    private fun openLocked(): Writer? {
        val ctx = appContext ?: return null
        return try {
            val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            val f = File(dir, FILE_NAME)
            // Rotation is only checked when opening, so a file held open by a long-lived writer
            // can grow past 4MB.
            if (f.length() > ROTATE_BYTES) { // 4MB 넘으면 old로 회전
                val old = File(dir, OLD_FILE_NAME)
                old.delete()
                f.renameTo(old)
            }
            val w = OutputStreamWriter(FileOutputStream(f, true), Charsets.UTF_8)
            writer = w
            file = f
            w
        } catch (t: Exception) {
            null
        }
    }
}
