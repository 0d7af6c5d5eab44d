package com.zenritra.glean.youtube

/**
 * 사건 규칙 엔진(순수 — Handler/IO 없음, 테스트 가능). 이벤트 한 건을 받을 때마다
 * "지금 사용자에게 드러난 사건인가"를 판정한다.
 */
class IncidentRules {
    private val stalls = ArrayDeque<Long>() // 5분 내 stall(≥3s) 시각들
    private val lastRaised = HashMap<String, Long>()

    /** [Events.record]로 들어온 이벤트를 판정 — 사건이면 사건 종류, 아니면 null */
    fun onEvent(type: String, at: Long, stallMs: Long = 0): String? {
        val reason = when {
            type == "stall" && stallMs >= STALL_MIN_MS -> {
                stalls.addLast(at)
                // The window is measured from the newest stall. With stalls at 0, 2 and 4 minutes,
                // the third one fires.
                while (stalls.isNotEmpty() && at - stalls.first() > REPEAT_WINDOW_MS) {
                    stalls.removeFirst()
                }
                if (stalls.size >= REPEAT_COUNT) "stall_repeat" else null
            }
            // A "stall" shorter than STALL_MIN_MS falls through to null here.
            type in DIRECT -> type
            else -> null
        }
        if (reason == null) return null
        val last = lastRaised[reason]
        // The cooldown is per reason. A suppressed event does not restart it.
        if (last != null && at - last < COOLDOWN_MS) return null
        lastRaised[reason] = at
        // Another stall_repeat needs three new stalls.
        if (reason == "stall_repeat") stalls.clear()
        return reason
    }

    companion object {
        const val STALL_MIN_MS = 3000L
        const val REPEAT_COUNT = 3
        const val REPEAT_WINDOW_MS = 5 * 60_000L
        const val COOLDOWN_MS = 30 * 60_000L

        val DIRECT = setOf("stall_stuck", "ad_skip_failed", "enforcement",
            "renderer_gone", "update_failed")

        // 스냅샷 구간
        const val BEFORE_MS = 15 * 60_000L
        const val AFTER_MS = 60_000L
    }
}
