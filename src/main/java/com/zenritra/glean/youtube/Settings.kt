/*
 * Keeps the app's toggles and its update and rules bookkeeping in one private SharedPreferences
 * file. init must run before any property is read, and every setter writes asynchronously with
 * apply().
 */
package com.zenritra.glean.youtube

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

// 켜고 끄는 설정과 업데이트·규칙 확인용 상태를 담는다.
object Settings {
    /**
     * Set only by init. Reading any property before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("glyt", Context.MODE_PRIVATE)
        if (prefs.getString(KEY_INSTALL_ID, null) == null) {
            // A UUID without hyphens is 32 hex characters, and take(16) keeps the first 16. The id
            // is written only when none is stored, so later init calls keep the same id.
            prefs.edit().putString(KEY_INSTALL_ID, UUID.randomUUID().toString().replace("-", "").take(16)).apply()
        }
    }

    val installId: String get() = prefs.getString(KEY_INSTALL_ID, "")!!

    // 자동 전송 여부. 기본 꺼짐.
    var autoSend: Boolean
        get() = prefs.getBoolean("autoSend", false)
        set(value) = prefs.edit().putBoolean("autoSend", value).apply()

    // 마지막 업데이트 확인 시각.
    var lastUpdateCheck: Long
        get() = prefs.getLong("lastUpdateCheck", 0L)
        set(value) = prefs.edit().putLong("lastUpdateCheck", value).apply()

    // 마지막 규칙 확인 시각.
    var lastRulesCheck: Long
        get() = prefs.getLong("lastRulesCheck", 0L)
        set(value) = prefs.edit().putLong("lastRulesCheck", value).apply()

    // 마지막으로 받은 규칙 응답의 ETag.
    var rulesEtag: String?
        get() = prefs.getString("rulesEtag", null)
        set(value) = prefs.edit().putString("rulesEtag", value).apply()

    // 이미 본 버전 코드.
    var lastSeenVersion: Long
        get() = prefs.getLong("lastSeenVersion", 0L)
        set(value) = prefs.edit().putLong("lastSeenVersion", value).apply()

    private const val KEY_INSTALL_ID = "installId"
}
