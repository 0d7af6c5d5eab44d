package com.zenritra.glean.youtube

import android.content.Context
import android.os.Build
import android.webkit.WebView

/** 기기 정보 — 로그 줄에만 쓴다. */
object Device {
    /** 가장 짧은 변(dp)으로 나눈 화면 종류. */
    fun screenClass(ctx: Context): String {
        val sw = ctx.resources.configuration.smallestScreenWidthDp
        return when {
            sw >= 720 -> "큰 태블릿"
            sw >= 600 -> "태블릿"
            else -> "폰"
        }
    }

    fun webViewVersion(ctx: Context): String =
        runCatching { WebView.getCurrentWebViewPackage() }.getOrNull()
            ?.let { "${it.packageName} ${it.versionName}" } ?: "WebView 버전 모름"
}

data class AppVersion(val name: String, val code: Long)

/** 깔려 있는 이 앱의 버전(매니페스트의 versionName/versionCode). */
fun getAppVersion(ctx: Context): AppVersion {
    val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    return AppVersion(info.versionName.orEmpty(), code)
}
