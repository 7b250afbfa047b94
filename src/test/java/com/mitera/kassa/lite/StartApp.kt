/*
 * Runs the app once outside the test suite. main starts the stub server, points the two system
 * properties at its port, runs Screens through JUnitCore under Robolectric, then stops the server
 * and exits with the run's result. Screens builds MainActivity, lets the main looper work, saves a
 * picture, and builds and pictures any activity MainActivity started.
 */
package com.mitera.kassa.lite

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.mitera.kassa.lite.dara.main.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.DaraStubServer
import java.io.File
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * The start, not a test: Robolectric plays the phone. App starts from the manifest, then the
 * launcher activity MainActivity, with the app pointed at a local stub server; each screen shown
 * is drawn into a PNG under target/screens.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Port 0 lets the system pick a free port; port() reports the one actually bound.
        val server = DaraStubServer.start(0, Path.of("stubs/server/data.properties"))
        System.setProperty("kassa.endpoint", "http://127.0.0.1:${server.port()}")
        System.setProperty("kassa.rate.url", "http://127.0.0.1:${server.port()}/v2/currency/rate")
        val result = JUnitCore.runClasses(Screens::class.java)
        server.stop()
        result.failures.forEach { println(it.trace) }
        // The exit status is 0 only when the run had no failures.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class Screens {
        @Test
        fun start() {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Twenty idle rounds with 50 ms pauses, about one second, let answers arriving on
            // other threads be posted and handled on the main looper.
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            println("Main screen: " + picture(main, "main"))
            val next = shadowOf(main).nextStartedActivity
            if (next != null) {
                println("No seller is set up, so MainActivity opened ${next.component?.shortClassName}")
                // The class named in the intent's component is loaded by name, so whichever
                // activity was started gets built.
                val activityClass = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                val settings = Robolectric.buildActivity(activityClass, next).setup().get()
                println("Settings screen: " + picture(settings, "settings"))
            }
        }

        private fun picture(activity: Activity, name: String): String {
            val view = activity.window.decorView
            // Both sizes are raised to at least 1 because Bitmap.createBitmap rejects a zero width
            // or height, which a window not laid out reports.
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screens/$name.png").absoluteFile
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return file.path
        }
    }
}
