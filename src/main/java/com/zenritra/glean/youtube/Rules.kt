package com.zenritra.glean.youtube

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 규칙 주머니 — APK 기본(apk)과 저장해 둔 서버 규칙 중 rev 가 큰 쪽을 고르고, 더 최신의
 * 서버 규칙이 검증되면 그 자리에서 갈아 끼운다.
 *
 * 초기화는 로컬에서 동기로 읽기만 하고 네트워크를 기다리지 않는다.  원격 확인은
 * [refresh] 에서 백그라운드로 `/api/v1/rules` 를 ETag 조건부로 받아 [RulesLogic] 으로
 * 검증한다.  갈아 끼운 사실은 [onChange] 로 알려 주기만 한다.
 */
object Rules {
    private const val TAG = "rules"

    private const val PATH = "/api/v1/rules"
    private const val CACHE_FILE = "rules-server.json"

    /** 비어 있으면 원격 확인을 하지 않는다. */
    private const val OWNER_FINGERPRINT_SHA256 = "f4a4e30117753bf48af925c73bb4bb5b21b5998ea4b063f2"

    private lateinit var app: Context
    private lateinit var bundled: RuleBundle
    private val main = Handler(Looper.getMainLooper())
    private val busy = AtomicBoolean(false)

    /** 규칙이 갈아 끼워질 때마다 불리는 콜백 — 메인 스레드에서. */
    var onChange: ((RuleBundle) -> Unit)? = null

    /** 지금 실제로 돌고 있는 규칙. */
    @Volatile
    var current: RuleBundle = RuleBundle(JSONObject().put("rev", 0), "", "none")
        private set

    /**
     * 싣고 고르기만 한다 — **네트워크 호출 없음**.  로컬 읽기(assets 두 개 + 저장해 둔
     * 서버 규칙)만 한다.
     */
    fun init(context: Context) {
        app = context.applicationContext
        bundled = RuleBundle(
            rules = JSONObject(app.assets.open("rules.json").bufferedReader().use { it.readText() }),
            script = app.assets.open("adblock.js").bufferedReader().use { it.readText() },
            source = "apk",
        )
        val cached = cacheFile().takeIf { it.isFile }?.readText()
            ?.let { RulesLogic.parseServer(it).let { (b, why) -> b ?: run { Log.i(TAG, "저장해 둔 서버 규칙을 쓰지 않음: $why"); null } } }
        current = RulesLogic.pick(bundled, cached)
        Log.i(TAG, "시작 규칙 rev ${current.rev} (${current.source}) — APK 기본 rev ${bundled.rev}, 저장된 서버 규칙 rev ${cached?.rev ?: "-"}")
        // 무엇으로 켜졌는지부터 남긴다.
        Events.record("rules_loaded", JSONObject().put("rev", current.rev).put("source", current.source))
    }

    private fun cacheFile() = File(app.filesDir, CACHE_FILE)

    /**
     * 원격 규칙을 확인한다(백그라운드).  새것이 검증되면 저장하고, 고른 결과가 바뀌면
     * 그 자리에서 갈아 끼우고 [onChange] 로 알린다.
     * [minGapMs] 안에 확인한 적 있으면 건너뛴다.  이미 확인 중이면 아무것도 하지 않는다.
     */
    fun refresh(reason: String, minGapMs: Long = 0) {
        val now = System.currentTimeMillis()
        if (minGapMs > 0 && now - Settings.lastRulesCheck < minGapMs) return
        if (OWNER_FINGERPRINT_SHA256.isEmpty()) return
        if (!busy.compareAndSet(false, true)) return
        thread(name = "rules-refresh") {
            try {
                val t0 = SystemClock.elapsedRealtime()
                val headers = buildMap {
                    Settings.rulesEtag?.let { put("If-None-Match", it) }
                }
                val reply = Net.get(PATH, headers)
                Settings.lastRulesCheck = now
                when (reply.code) {
                    304 -> Log.i(TAG, "규칙 확인($reason): 바뀐 것 없음 (${SystemClock.elapsedRealtime() - t0}ms)")
                    200 -> {
                        val (bundle, why) = RulesLogic.parseServer(reply.text)
                        if (bundle == null) {
                            // 검증에 실패한 규칙은 저장하지 않는다(etag 도 저장하지 않는다).
                            Log.i(TAG, "규칙 확인($reason): 서버 규칙을 받지 않음 — $why")
                            return@thread
                        }
                        cacheFile().writeText(RulesLogic.serialize(bundle))
                        Settings.rulesEtag = reply.headers["etag"]
                        val chosen = RulesLogic.pick(bundled, bundle)
                        if (chosen.rev != current.rev || chosen.source != current.source) {
                            Log.i(TAG, "규칙 바뀜($reason): rev ${current.rev} → ${chosen.rev} (${chosen.source})")
                            current = chosen
                            Events.record("rules_loaded", JSONObject().put("rev", chosen.rev).put("source", chosen.source))
                            main.post { onChange?.invoke(chosen) }
                        } else {
                            Log.i(TAG, "규칙 확인($reason): 서버 rev ${bundle.rev}, 지금 rev ${current.rev} 그대로")
                        }
                    }
                    else -> Log.i(TAG, "규칙 확인($reason): HTTP ${reply.code}")
                }
            } catch (e: Exception) {
                Log.i(TAG, "규칙 확인($reason) 실패: ${e.javaClass.simpleName}")
            } finally {
                busy.set(false)
            }
        }
    }
}
