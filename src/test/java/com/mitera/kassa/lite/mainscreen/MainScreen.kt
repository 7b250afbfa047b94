package com.mitera.kassa.lite.mainscreen

import android.graphics.drawable.Drawable
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.dara.main.MainActivity
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.DaraStubServer
import java.nio.file.Files
import java.nio.file.Path

/** Helpers for the main-screen tests: a fresh "process", a seller, the screen, a second server. */
internal object MainScreen {
    val app get() = AppState.app

    /** A phone starts each process without the app's singletons; see [AppState.fresh]. */
    fun freshProcess() = AppState.fresh()

    fun seller(id: String, key: String, tag: Currency.Tag) = AppState.seller(id, key, tag)

    fun rubSeller() = seller("1001", "rubShopKey1001", Currency.Tag.RUB)
    fun eurSeller() = seller("2002", "eurShopKey2002", Currency.Tag.EUR)

    fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun prefs() = PreferencesStorageExplorer.getInstance(app)

    fun resId(drawable: Drawable?) = shadowOf(drawable).createdFromResId

    /** The base URL of the shared stub server. */
    val endpoint get() = "http://127.0.0.1:${StubServer.server.port()}"

    /**
     * Runs [block] with kassa.endpoint pointing at (the URL of) a second stub server started from a
     * copy of the data file changed by [edit]; the property is restored afterwards.
     */
    fun <T> withServer(edit: (String) -> String, block: (url: String) -> T): T {
        val data = Files.createTempFile("dara", ".properties")
        Files.writeString(data, edit(Files.readString(Path.of("stubs/server/data.properties"))))
        val server = DaraStubServer.start(0, data)
        val url = "http://127.0.0.1:${server.port()}"
        val before = System.getProperty("kassa.endpoint")
        System.setProperty("kassa.endpoint", url)
        try {
            return block(url)
        } finally {
            System.setProperty("kassa.endpoint", before)
            server.stop()
            Files.delete(data)
        }
    }

    /** Runs [block] with a system property set to [value], restoring it afterwards. */
    fun <T> withProperty(name: String, value: String, block: () -> T): T {
        val before = System.getProperty(name)
        System.setProperty(name, value)
        try {
            return block()
        } finally {
            System.setProperty(name, before)
        }
    }
}

