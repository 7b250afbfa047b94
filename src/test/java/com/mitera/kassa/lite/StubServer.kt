package com.mitera.kassa.lite

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubs.server.DaraStubServer
import java.nio.file.Path

/** One local stub server for the whole test run; the app is pointed at it by its two settings. */
object StubServer {
    val server: DaraStubServer by lazy {
        DaraStubServer.start(0, Path.of("stubs/server/data.properties")).also {
            System.setProperty("kassa.endpoint", "http://127.0.0.1:${it.port()}")
            System.setProperty("kassa.rate.url", "http://127.0.0.1:${it.port()}/v2/currency/rate")
        }
    }

    /** Runs the main looper until the condition holds, as the phone would while answers arrive. */
    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        server
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }
}
