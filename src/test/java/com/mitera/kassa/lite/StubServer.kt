package com.mitera.kassa.lite

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubs.server.DaraStubServer
import java.nio.file.Path

/** One local stub server per Robolectric sandbox; the app is pointed at it by its two settings. */
object StubServer {
    private val started: DaraStubServer by lazy {
        DaraStubServer.start(0, Path.of("stubs/server/data.properties"))
    }

    /**
     * This sandbox's server. Each Robolectric sandbox has its own copy of this object, but the
     * app's two settings are JVM-wide system properties, so every access points them (back) at
     * this sandbox's server; a test class run in another sandbox may have moved them to its own.
     */
    val server: DaraStubServer
        get() = started.also {
            System.setProperty("kassa.endpoint", "http://127.0.0.1:${it.port()}")
            System.setProperty("kassa.rate.url", "http://127.0.0.1:${it.port()}/v2/currency/rate")
        }

    /**
     * Runs the main looper until the condition holds, as the phone would while answers arrive.
     * Starts the server but leaves the two settings alone, so a test may point them elsewhere.
     */
    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        started
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /**
     * A copy, made under the server's lock, of one field of a merchant's record in this sandbox's
     * server (e.g. "transactions" or "cashouts"), to see what the server recorded.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> merchantField(merchantId: String, field: String, copy: (T) -> T): T {
        val stub = server
        val merchants = DaraStubServer::class.java.getDeclaredField("merchants").apply { isAccessible = true }.get(stub) as Map<String, Any>
        val merchant = merchants.getValue(merchantId)
        synchronized(stub) {
            return copy(merchant.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(merchant) as T)
        }
    }
}
