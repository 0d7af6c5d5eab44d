package com.zenritra.glean.youtube

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 설치 세션의 결과를 [Updater.onInstallStatus] 로 넘긴다. */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) = Updater.onInstallStatus(ctx, intent)
}
