package com.zenritra.glean.youtube

import android.content.Context
import android.content.Intent
import android.net.Uri

/** 어떤 주소를 앱 안에서 열고, 어떤 것을 밖으로 보내고, 어떤 것을 막을지. */
object NavPolicy {
    enum class Verdict { IN_APP, EXTERNAL, BLOCK }

    private const val MOBILE = "https://m.youtube.com"
    private const val SHORT_HOST = "youtu.be"
    private val SITE_HOSTS = setOf("youtube.com", "www.youtube.com", "m.youtube.com")
    private val VIDEO_ID = Regex("[A-Za-z0-9_-]{11}")
    private val LINK = Regex("""https?://[^\s<>"']+""")

    /** 앱 안에 두는 호스트: 영상 사이트와 그 하위 호스트, 짧은 링크 호스트. */
    fun isInApp(host: String?): Boolean {
        val h = host?.lowercase() ?: return false
        return h == "youtube.com" || h.endsWith(".youtube.com") || h == SHORT_HOST
    }

    fun verdict(uri: Uri): Verdict = when (uri.scheme?.lowercase()) {
        "http", "https" -> if (isInApp(uri.host)) Verdict.IN_APP else Verdict.EXTERNAL
        else -> Verdict.BLOCK
    }

    /** 영상 사이트 링크를 모바일 사이트 주소로. 다른 주소면 null. */
    fun toMobile(url: String?): String? {
        val u = url?.let(Uri::parse) ?: return null
        if (u.scheme?.lowercase() !in setOf("http", "https")) return null
        val host = u.host?.lowercase() ?: return null
        val query = u.encodedQuery
        return when {
            host in SITE_HOSTS -> MOBILE + (u.encodedPath ?: "/").ifEmpty { "/" } +
                    (query?.let { "?$it" } ?: "")
            // 짧은 링크는 경로가 영상 ID 하나뿐이다.
            host == SHORT_HOST -> u.pathSegments.singleOrNull()?.takeIf { VIDEO_ID.matches(it) }
                ?.let { "$MOBILE/watch?v=$it" + (query?.let { q -> "&$q" } ?: "") }
            else -> null
        }
    }

    /** 공유된 글에서 첫 영상 사이트 링크를 모바일 주소로. 없으면 null. */
    fun findLink(text: String?): String? =
        text?.let { LINK.findAll(it) }?.firstNotNullOfOrNull { toMobile(it.value.trimEnd('.', ',', ')', '!', '?')) }

    /** 다른 앱(브라우저)으로 연다. 열 앱이 없으면 로그만 남긴다. */
    fun openExternal(ctx: Context, uri: Uri) {
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { Log.i("nav", "열 앱이 없음: ${Log.hostPath(uri)} (${it.javaClass.simpleName})") }
    }
}
