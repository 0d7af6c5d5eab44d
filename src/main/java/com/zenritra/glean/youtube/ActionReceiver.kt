package com.zenritra.glean.youtube

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

/** PiP 버튼(재생·일시정지)과 사고 알림의 '보내기' 를 받는다. */
class ActionReceiver : BroadcastReceiver() {
    companion object {
        const val PIP_PLAY = "com.zenritra.glean.youtube.PIP_PLAY"
        const val PIP_PAUSE = "com.zenritra.glean.youtube.PIP_PAUSE"
        const val REPORT_SEND = "com.zenritra.glean.youtube.REPORT_SEND"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            PIP_PLAY -> Web.command("play", from = "PiP")
            PIP_PAUSE -> Web.command("pause", from = "PiP")
            REPORT_SEND -> {
                ctx.getSystemService(NotificationManager::class.java)?.cancel(Notifier.ID_INCIDENT)
                val app = ctx.applicationContext
                Reporter.send(intent.getStringExtra("kind") ?: "manual", intent.getLongExtra("at", 0L), null) { ok ->
                    Toast.makeText(app, if (ok) R.string.incident_sent else R.string.incident_queued, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
