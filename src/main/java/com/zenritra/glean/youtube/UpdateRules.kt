/*
 * Holds the pure decisions of the updater. It validates the server's release JSON against the
 * installed version code, checks a download's SHA-256, maps PackageInstaller status codes to steps
 * with readable reasons, and decides whether installing now is allowed. Nothing here keeps state.
 */
package com.zenritra.glean.youtube

import android.content.pm.PackageInstaller
import org.json.JSONObject

// 업데이트 판정 규칙: 서버 정보 해석, 해시 비교, 설치 결과 판정, 설치 시점 판단.
object UpdateRules {
    const val INFO_PATH = "/api/v1/apps/android"
    const val DOWNLOAD_PATH = "/api/v1/apps/android/download"
    /**
     * 200 MiB, which is 209,715,200 bytes.
     */
    const val MAX_SIZE = 200L * 1024 * 1024

    /**
     * Used with matches, so the whole string must be exactly 64 hex characters.
     */
    private val SHA256 = Regex("[0-9a-fA-F]{64}")

    /**
     * 120,000 ms, or two minutes.
     */
    const val IDLE_BEFORE_INSTALL_MS = 2 * 60 * 1000L

    // 지금 설치해도 되는가. 재생 중이면 미루고, 수동 확인이면 바로, 앱이 보이면 미루고,
    // 그 밖에는 마지막 재생 뒤 IDLE_BEFORE_INSTALL_MS 가 지났어야 한다.
    fun canInstallNow(playing: Boolean, lastPlayingAt: Long, now: Long, appVisible: Boolean, manual: Boolean): Boolean {
        // The checks run in order, so playback blocks even a manual install.
        if (playing) return false
        if (manual) return true
        if (appVisible) return false
        // For example, with lastPlayingAt 1,000 and now 121,000, the gap is 120,000, which is
        // enough.
        return now - lastPlayingAt >= IDLE_BEFORE_INSTALL_MS
    }

    // INFO_PATH 응답에서 설치할 릴리스를 뽑는다. 없으면 두 번째 값이 사람이 읽는 사유다.
    fun parseInfo(text: String, installedCode: Long): Pair<Release?, String> {
        // Text that is not JSON gives no release and a reason instead of an exception.
        val j = runCatching { JSONObject(text) }.getOrNull()
            ?: return null to "JSON 이 아님"
        if (!j.optBoolean("available")) return null to "서버에 APK 없음"
        // A missing code becomes -1 and a missing size becomes -1, so both fail the checks below.
        val code = j.optLong("code", -1)
        val sha = j.optString("sha256", "")
        val size = j.optLong("size", -1)
        val version = j.optString("version", "")
        if (code <= 0 || version.isEmpty()) return null to "version/code 가 올바르지 않음"
        if (!SHA256.matches(sha)) return null to "sha256 이 16진수 64자가 아님"
        if (size !in 1..MAX_SIZE) return null to "size 가 1바이트~200MB 가 아님"
        // 같거나 낮은 버전은 설치하지 않는다.
        if (code <= installedCode) return null to "최신(서버 $code ≤ 깔린 $installedCode)"
        // On success the reason is left empty, and the hash is lowercased.
        return Release(version, code, sha.lowercase(), size) to ""
    }

    // 받은 파일의 해시가 기대한 sha256 과 같은가(대소문자 무시).
    fun sameDigest(expected: String, digest: ByteArray): Boolean =
        expected.equals(digest.joinToString("") { "%02x".format(it) }, ignoreCase = true)

    /**
     * Describes the release that was accepted. size has already been checked to lie in
     * 1..MAX_SIZE, and sha256 holds 64 lowercase hex characters.
     */
    data class Release(val version: String, val code: Long, val sha256: String, val size: Long)

    enum class Step { CONFIRM, DONE, REFUSED, OTHER }
    data class Verdict(val step: Step, val note: String)

    // PackageInstaller 상태 코드를 설치 단계와 사유로 옮긴다.
    fun verdict(status: Int): Verdict = when (status) {
        /**
         * CONFIRM means the user must still confirm, and DONE means installed. REFUSED covers
         * cancellation, policy blocks and signature conflicts. Any other or unknown status falls
         * to OTHER, and the reason includes its number.
         */
        PackageInstaller.STATUS_SUCCESS -> Verdict(Step.DONE, "설치됨(STATUS_SUCCESS)")
        PackageInstaller.STATUS_PENDING_USER_ACTION -> Verdict(Step.CONFIRM, "사용자 확인이 필요함(STATUS_PENDING_USER_ACTION)")
        PackageInstaller.STATUS_FAILURE_ABORTED -> Verdict(Step.REFUSED, "사용자가 취소했거나 설치가 중단됨(STATUS_FAILURE_ABORTED)")
        PackageInstaller.STATUS_FAILURE_BLOCKED -> Verdict(Step.REFUSED, "시스템이나 기기 정책이 막음(STATUS_FAILURE_BLOCKED)")
        PackageInstaller.STATUS_FAILURE_CONFLICT -> Verdict(Step.REFUSED, "깔려 있는 앱과 충돌(STATUS_FAILURE_CONFLICT) — 서명이 다른 APK 일 수 있음")
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> Verdict(Step.OTHER, "이 기기와 맞지 않음(STATUS_FAILURE_INCOMPATIBLE)")
        PackageInstaller.STATUS_FAILURE_INVALID -> Verdict(Step.OTHER, "APK 가 올바르지 않음(STATUS_FAILURE_INVALID)")
        PackageInstaller.STATUS_FAILURE_STORAGE -> Verdict(Step.OTHER, "저장 공간 부족(STATUS_FAILURE_STORAGE)")
        else -> Verdict(Step.OTHER, "설치 실패(상태 $status)")
    }

}
