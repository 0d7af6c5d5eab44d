/*
 * The start: runs the app under Robolectric, its host here, the way a launcher would, and does the
 * host's part and no more: binds PlaybackService as Android would, lets the main looper run, prints
 * the app's log and saves a PNG of the screen to target/start.png. Not part of the test suite.
 * Robolectric runs no page scripts: -Dpage=FILE hands the app, one line at a time, the messages
 * that they would post.
 *   mvn test -Dtest=Start [-Dlink=URL] [-Dscreen=settings] [-Dpage=FILE]
 */
package com.zenritra.glean.youtube

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.media3.session.MediaSessionService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        val link = System.getProperty("link")
        val intent = when {
            System.getProperty("screen") == "settings" -> Intent(Intent.ACTION_APPLICATION_PREFERENCES)
            link != null -> Intent(Intent.ACTION_VIEW, Uri.parse(link))
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }.setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(target.name) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        System.getProperty("page")?.let { File(it).readLines().filter(String::isNotBlank).forEach(Bridge::onMessage) }
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        Log.snapshot().forEach(::println)

        val view = activity.window.decorView
        val png = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(png))
        File("target/start.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: target/start.png (${type.simpleName})")
        service.destroy()
    }
}
