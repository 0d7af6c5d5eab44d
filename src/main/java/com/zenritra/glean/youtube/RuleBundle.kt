package com.zenritra.glean.youtube

import org.json.JSONObject

/**
 * 규칙 한 벌 + 그 규칙대로 실행되는 스크립트.
 *
 * rules 와 script 는 한 덩이로 들고 다닌다 — 서버에서 받을 때도 함께 받고
 * sha256 으로 함께 검증한다([RulesLogic.parseServer]).
 *
 * @property source 이 번들이 어디서 왔는지 (로그에만 씀)
 */
data class RuleBundle(
    val rules: JSONObject,
    val script: String,
    val source: String,
) {
    /** rules 의 rev; 크면 더 최신. 그것으로 APK 기본과 서버 중 고른다. 없으면 0. */
    val rev: Int get() = rules.optInt("rev", 0)

    // ── 차단 규칙을 앱 측에서도 쓸 수 있게 풀어 둔 것 ──────────
    // 풀어 둔 것은 '차단 대상인가'를 묻는 자리([RulesLogic.shouldBlock])에만 쓴다.

    /** 차단 규칙 전체를 켜는 플래그 (`flags.block`, 없으면 꺼짐). */
    val blockEnabled: Boolean = rules.optJSONObject("flags")?.optBoolean("block", false) ?: false

    private val block get() = rules.optJSONObject("block")
    val blockHosts: List<String> =
        block?.optJSONArray("hosts")?.let { a -> List(a.length()) { i -> a.getString(i).lowercase() } }
            .orEmpty()
    val blockPaths: List<String> =
        block?.optJSONArray("paths")?.let { a -> List(a.length()) { i -> a.getString(i) } }
            .orEmpty()

    /**
     * 웹 표면에 주입할 문자열 — rules 를 그 글자 그대로 `window.__glytRules` 에 꽂은 뒤
     * 스크립트를 잇는다.
     */
    fun injection(): String = "window.__glytRules=$rules;\n$script"
}
