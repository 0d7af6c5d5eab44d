package com.zenritra.glean.youtube

import java.security.MessageDigest
import org.json.JSONObject

/**
 * 원격 규칙 파일의 검증과 선택.
 *
 * 검증에 실패한 규칙은 번들이 되지 않는다.
 */
object RulesLogic {
    /** 스크립트 길이 상한. */
    const val MAX_SCRIPT = 512 * 1024

    /** UTF-8 로 인코딩한 text 의 SHA-256, 소문자 16진수. */
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * 서버 본문을 검증해 번들을 만든다.  실패하면 (null, 이유).
     * - JSON이 아니거나 `rules`가 없거나 `rev`가 1 미만 → 실패.
     * - `script`가 비었거나 [MAX_SCRIPT] 넘음, `sha256` 불일치 → 실패.
     */
    fun parseServer(text: String, source: String = "server"): Pair<RuleBundle?, String> {
        val root = runCatching { JSONObject(text) }.getOrNull()
            ?: return null to "JSON 이 아님"
        val rules = root.optJSONObject("rules") ?: return null to "rules 가 없음"
        if (rules.optInt("rev", -1) < 1) return null to "rev 가 1 이상의 정수가 아님"
        val script = root.optString("script", "")
        if (script.isEmpty() || script.length > MAX_SCRIPT) return null to "script 가 비었거나 너무 김"
        if (!root.optString("sha256", "").equals(sha256Hex(script), ignoreCase = true)) {
            return null to "script 의 SHA-256 이 맞지 않음"
        }
        return RuleBundle(rules, script, source) to ""
    }

    /** 번들을 저장용 JSON 으로 접는다 — `parseServer`가 다시 읽을 수 있는 모양 그대로
     *  (sha256 은 script 에서 다시 매긴다). */
    fun serialize(bundle: RuleBundle): String =
        JSONObject()
            .put("rules", bundle.rules)
            .put("script", bundle.script)
            .put("sha256", sha256Hex(bundle.script))
            .toString()

    /** [other] 가 있고 rev 가 더 크면 그쪽을, 아니면(같을 때도) [preferred] 를 쓴다. */
    fun pick(preferred: RuleBundle, other: RuleBundle?): RuleBundle =
        if (other != null && other.rev > preferred.rev) other else preferred

    /**
     * 차단 판정.  호스트는 정확 일치이거나 `"." + 호스트` 로 끝날 때(하위 호스트)만 건진다
     * — 비슷한 다른 호스트를 붙들지 않게.  경로 쪽은 `startsWith`.
     */
    fun shouldBlock(bundle: RuleBundle, host: String?, path: String?): Boolean {
        if (!bundle.blockEnabled || host == null) return false
        val h = host.lowercase()
        for (d in bundle.blockHosts) {
            if (h == d || h.endsWith(".$d")) return true
        }
        if (path == null) return false
        for (p in bundle.blockPaths) {
            if (path.startsWith(p)) return true
        }
        return false
    }
}
