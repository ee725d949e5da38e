package com.brarora.androidapp.spotit

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The app's start (README: mvn -B test -Pstart): Robolectric does what Android does for a person
 * who installs the app and opens it. It launches the manifest's launcher activity, lets the main
 * looper run, and follows each activity (and service) that the app starts, in turn, until the app
 * waits for the person. Each screen's activity and texts are printed, and its picture saved as
 * target/screens/<n>-<activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    private val screens = File("target/screens").apply { mkdirs() }

    @Test
    fun start() {
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 0
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            controller.create()
            // An activity that finishes in onCreate is destroyed without being shown, as on Android.
            if (controller.get().isFinishing) controller.destroy() else controller.start().postCreate(null).resume().visible()
            runMainLooper()
            val activity = controller.get()
            if (!activity.isFinishing) {
                screen++
                println("== Screen $screen: ${activity.javaClass.simpleName}")
                texts(activity.window.decorView).forEach { println("   $it") }
                save(activity, File(screens, "$screen-${activity.javaClass.simpleName}.png"))
            }
            intent = shadowOf(app).nextStartedActivity
        }
        println("== The app waits for the person.")
    }

    /**
     * Runs what the app posted, delays included, and starts the services it asked for.
     */
    private fun runMainLooper() {
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            var service = shadowOf(app).nextStartedService
            while (service != null) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(service.component!!.className) as Class<Service>, service).create().startCommand(0, 1)
                service = shadowOf(app).nextStartedService
            }
            Thread.sleep(10)
        }
    }

    private fun texts(view: View): List<String> {
        // Only what a person sees: shown, and not off the screen (such as a pager's next page).
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return emptyList()
        return when (view) {
            is EditText -> listOf("[${view.text.ifEmpty { view.hint ?: "" }}]")
            is TextView -> if (view.text.isNullOrBlank()) emptyList() else listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }

    private fun save(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (picture: $file)")
    }
}
