/*
 * Builds the settings screen in code as one scrolling column. It shows version, rules revision and
 * install id, and has buttons that start an update check, send a manual report, share the log
 * file, reload the web view or close. While the screen exists, Updater.status points at a text
 * view here, and onDestroy clears it. The auto-send switch reads and writes Settings directly, so
 * each change is stored at once.
 */
package com.zenritra.glean.youtube

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider

// 설정 화면. 버전·규칙·설치 ID 표시, 업데이트 확인, 자동 전송, 수동 보고, 로그 공유.
class SettingsActivity : ComponentActivity() {

    private lateinit var updateStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(32))
        }
        val scroll = ScrollView(this).apply { setBackgroundColor(0xFF0F0F0F.toInt()) }
        // 한 기둥 폭(최대 600dp)으로 묶고 가운데에 둔다.
        val centered = FrameLayout(this)
        // The column is 600dp, or the screen width if that is smaller. For example, at density 2
        // the limit is 1200px, so on a 1080px-wide screen the column is 1080px.
        val column = minOf(dp(600), resources.displayMetrics.widthPixels)
        centered.addView(page, FrameLayout.LayoutParams(column, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
        scroll.addView(centered)
        setContentView(scroll)

        page.addView(text(getString(R.string.settings_title), 20f, 0xFFFFFFFF.toInt()))

        val v = getAppVersion(this)
        row(page, R.string.settings_version, "${v.name} (${v.code})")
        val rules = Rules.current
        row(page, R.string.settings_rules, getString(R.string.settings_rules_value, rules.rev, rules.source))
        row(page, R.string.settings_install_id, Settings.installId)

        page.addView(button(R.string.settings_check_update) {
            // Passes manual = true. In UpdateRules.canInstallNow, a manual request is not held
            // back by app visibility or the idle wait.
            Updater.check(manual = true)
        })

        updateStatus = text("", 13f, 0xFFBBBBBB.toInt())
        page.addView(updateStatus)
        // Status updates from Updater go into updateStatus. This hook is only valid until
        // onDestroy sets it back to null.
        Updater.status = { updateStatus.text = it }

        page.addView(space())
        page.addView(Switch(this).apply {
            text = getString(R.string.settings_auto_send)
            setTextColor(0xFFFFFFFF.toInt())
            // The switch starts from the stored value, and every toggle is saved immediately
            // through the setter.
            isChecked = Settings.autoSend
            setOnCheckedChangeListener { _, on -> Settings.autoSend = on }
            setPadding(0, dp(8), 0, dp(8))
        })

        // 수동 보고.
        page.addView(space())
        page.addView(text(getString(R.string.settings_report), 16f, 0xFFFFFFFF.toInt()))
        val note = EditText(this).apply {
            hint = getString(R.string.settings_report_hint)
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFF888888.toInt())
            minLines = 2
        }
        page.addView(note)
        page.addView(button(R.string.settings_report_send) {
            // The application context is captured because the send callback may fire after this
            // activity has finished.
            val app = applicationContext
            Reporter.send("manual", System.currentTimeMillis(), note.text.toString(), 1_800_000) { ok ->
                Toast.makeText(app, if (ok) R.string.incident_sent else R.string.incident_queued, Toast.LENGTH_SHORT).show()
            }
            // The note is cleared right after send is called, without waiting for the callback.
            // The text was already copied by toString.
            note.setText("")
        })

        page.addView(space())
        page.addView(button(R.string.settings_share_log) { shareLog() })
        page.addView(button(R.string.settings_reload) {
            // If no web view exists, the button only closes the screen.
            Web.view?.reload()
            finish()
        })
        page.addView(button(R.string.settings_close) { finish() })
    }

    override fun onDestroy() {
        // 완료 콜백이 이미 사라진 뷰에 글을 쓰지 않도록.
        Updater.status = null
        super.onDestroy()
    }

    private fun shareLog() {
        // Returns without any message when there is no log file.
        val f = Log.file ?: return
        // The authority must match the FileProvider declared for "$packageName.fileprovider".
        // getUriForFile throws for files outside its configured paths, and runCatching turns that
        // into a silent return.
        val uri = runCatching { FileProvider.getUriForFile(this, "$packageName.fileprovider", f) }.getOrNull() ?: return
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // runCatching absorbs the exception thrown when no app can handle the share.
        runCatching { startActivity(Intent.createChooser(send, getString(R.string.settings_share_log))) }
    }

    /**
     * Converts dp to pixels and truncates. For example, 20dp at density 2.625 is 52.5px, which
     * becomes 52.
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics,
    ).toInt()

    private fun text(value: String, sp: Float, color: Int) = TextView(this).apply {
        text = value
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun row(parent: LinearLayout, label: Int, value: String) {
        parent.addView(text(getString(label), 13f, 0xFF999999.toInt()).apply { setPadding(0, dp(10), 0, 0) })
        // Values are selectable so that, for example, the install id can be copied.
        parent.addView(text(value, 15f, 0xFFFFFFFF.toInt()).apply { setPadding(0, 0, 0, dp(4)); setTextIsSelectable(true) })
    }

    private fun button(label: Int, onClick: () -> Unit) = Button(this).apply {
        text = getString(label)
        isAllCaps = false
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(8) }
    }

    private fun space() = View(this).apply {
        // A 1px-wide, 16dp-tall empty view used as a vertical gap between sections.
        layoutParams = LinearLayout.LayoutParams(1, dp(16))
    }
}
