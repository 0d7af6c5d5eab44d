package com.zenritra.glean.youtube

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** 페이지가 지금 틀고 있는 것 (페이지 스크립트의 `now` 알림). 위치·길이는 초. */
data class NowPlaying(
    val playing: Boolean = false,
    val hasVideo: Boolean = false,
    val width: Int = 0,
    val height: Int = 0,
    val vid: String = "",
    val title: String = "",
    val author: String = "",
    val position: Double = 0.0,
    val duration: Double = 0.0,
)

/**
 * 페이지 → 앱. 페이지 스크립트가 `glytNative.postMessage(JSON.stringify(msg))` 로 보낸 글을 읽는다.
 * `{"t":"now",...}` 은 [now] 를 바꾸고 [listeners] 에 알리며, `{"t":"ev","ev":이름,...}` 은
 * [Events.record] 로 넘긴다.
 */
object Bridge {
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    var now = NowPlaying()
        private set

    /** 재생 상태를 받는 쪽들 — 메인 스레드에서 불린다. */
    val listeners = CopyOnWriteArrayList<(NowPlaying) -> Unit>()

    fun onMessage(text: String?) {
        val m = runCatching { JSONObject(text ?: return) }.getOrNull() ?: return
        when (m.optString("t")) {
            "now" -> update(NowPlaying(
                playing = m.optBoolean("playing"),
                hasVideo = m.optBoolean("hasVideo"),
                width = m.optInt("width"),
                height = m.optInt("height"),
                vid = m.optString("vid"),
                title = m.optString("title"),
                author = m.optString("author"),
                position = m.optDouble("position", 0.0),
                duration = m.optDouble("duration", 0.0),
            ))
            "ev" -> {
                val ev = m.optString("ev")
                if (ev.isEmpty()) return
                m.remove("t"); m.remove("ev")
                Events.record(ev, m)
            }
        }
    }

    /** 렌더러가 죽은 뒤: 아무것도 틀지 않는 상태로. */
    fun reset() = update(NowPlaying())

    private fun update(n: NowPlaying) {
        val was = now.playing
        now = n
        if (n.playing != was) Updater.onPlayback(n.playing)
        main.post { listeners.forEach { it(n) } }
    }
}
