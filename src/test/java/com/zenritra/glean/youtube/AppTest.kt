package com.zenritra.glean.youtube

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.media3.session.MediaSessionService
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as Android does: Robolectric has made the real App before each test; this binds
 * PlaybackService, launches MainActivity, and runs the server's stand-in from stubs/ on the port of
 * BuildConfig.SERVER_URL.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val tmp = TemporaryFolder()
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(PlaybackService::class.java)
    private var stub: Process? = null

    @Before fun bindService() {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        settle()
    }

    @After fun endProcess() {
        stopStub()
        service.destroy()
        settle()
        // The app's objects live as long as its process; under Robolectric that outlasts a test.
        Bridge.reset()
        Bridge.listeners.clear()
        Reporter.prompt = null
        Log.clear()
        for ((o, f) in listOf(Web to "view", Log to "appContext", Log to "writer")) field(o, f, null)
        for ((f, v) in listOf("ready" to null, "manualInstall" to false, "playing" to false, "lastPlayingAt" to 0L))
            field(Updater, f, v)
        MainActivity::class.java.getDeclaredField("visible").apply { isAccessible = true }.set(null, null)
        val rules = field(Events, "detector")!!
        (field(rules, "stalls") as MutableCollection<*>).clear()
        (field(rules, "lastRaised") as MutableMap<*, *>).clear()
    }

    /** Reads a private field of the app's (or sets it when [value] is given). */
    fun field(o: Any, name: String, vararg value: Any?): Any? =
        o.javaClass.getDeclaredField(name).apply { isAccessible = true }
            .also { if (value.isNotEmpty()) it.set(o, value[0]) }.get(o)

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settle() }

    /** Runs the main looper until [done], while the app's threads work. */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("never: $what")
    }

    /** Lets the start's background checks (rules, update) end. */
    fun settle() = waitFor("settled") {
        listOf(Rules, Updater).none { (field(it, "busy") as AtomicBoolean).get() }
    }

    /** A main-frame request as the WebView hands it to its client. */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The shown view whose text is [text]. */
    fun find(root: View, text: String): View? = ArrayList<View>()
        .also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        .firstOrNull { (it as TextView).text.toString() == text }

    fun logHas(text: String) = Log.snapshot().any { text in it }

    fun events(): String = File(app.filesDir, "events.jsonl").takeIf { it.isFile }?.readText().orEmpty()

    /** Starts stubs/StubServer.java with [args]; returns the folder it stores reports in. */
    fun startStub(vararg args: String): File {
        val reports = File(tmp.root, "reports")
        stub = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/StubServer.java",
            "--port", "${URL(BuildConfig.SERVER_URL).port}", "--token", BuildConfig.APP_TOKEN,
            "--reports", reports.path, *args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        stub!!.inputStream.bufferedReader().readLine()
        return reports
    }

    fun stopStub() { stub?.destroyForcibly()?.waitFor(); stub = null }
}
