package com.zenritra.glean.youtube

import android.app.Application

/** 앱 시작: 로그·설정·이벤트·규칙·업데이트·보고를 차례로 준비한다. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Log.init(this)
        Settings.init(this)
        Events.init(this)
        Events.prune()
        val v = getAppVersion(this)
        if (v.code != Settings.lastSeenVersion) {
            Log.i("app", "버전 바뀜: 코드 ${Settings.lastSeenVersion} → ${v.code} (v${v.name})")
            Settings.lastSeenVersion = v.code
        }
        Rules.init(this)
        Updater.init(this)
        Reporter.init(this)
        Events.onIncident = Reporter::onIncident
        Rules.refresh("앱 시작")
    }
}
