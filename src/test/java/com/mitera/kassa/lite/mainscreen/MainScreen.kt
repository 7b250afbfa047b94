package com.mitera.kassa.lite.mainscreen

import android.view.View
import android.graphics.drawable.Drawable
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.api.Shop
import com.mitera.kassa.lite.api.dara.balance.shop.ShopBalanceState
import com.mitera.kassa.lite.api.finance.Bank
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.app.update.UpdateWatcher
import com.mitera.kassa.lite.dara.main.MainActivity
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import stubs.server.DaraStubServer
import java.nio.file.Files
import java.nio.file.Path

/** Helpers for the main-screen tests: a fresh "process", a seller, the screen, a second server. */
internal object MainScreen {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Robolectric keeps the app's static singletons between tests of one run, while a real phone
     * starts each process without them; drop the ones these tests go through.
     */
    fun freshProcess() {
        StubServer.server
        fun static(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        static(PreferencesStorageExplorer::class.java, "mThis")
        static(Bank::class.java, "bank")
        static(UpdateWatcher::class.java, "watcher")
        val shop = Shop.getInstance()
        Shop::class.java.getDeclaredField("balance").apply { isAccessible = true }.set(shop, ShopBalanceState())
        (Shop::class.java.getDeclaredField("updateListeners").apply { isAccessible = true }.get(shop) as MutableSet<*>).clear()
    }

    fun seller(id: String, key: String, tag: Currency.Tag) =
        Seller().apply { this.id = id; this.key = key; currency = Currency(tag) }.saveSetting(app)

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

/**
 * Robolectric's Toast.makeText gives a toast without the platform's text layout, which BigToast
 * enlarges; a phone running this app (target SDK 28) has that layout. This shadow gives the toast
 * the same shape (a ViewGroup whose first child is the message TextView).
 */
@Implements(Toast::class)
class ToastWithTextLayout : ShadowToast() {
    @Implementation
    override fun getView(): View = super.getView() ?: LinearLayout(RuntimeEnvironment.getApplication())
        .apply { addView(TextView(context)) }.also { setView(it) }
}
