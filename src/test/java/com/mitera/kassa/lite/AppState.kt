package com.mitera.kassa.lite

import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.TextView
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.api.Shop
import com.mitera.kassa.lite.api.dara.balance.shop.ShopBalanceState
import com.mitera.kassa.lite.api.dara.discount.online.OnlineDiscountReqOfflineStorage
import com.mitera.kassa.lite.api.finance.Bank
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.app.update.UpdateWatcher
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer
import org.robolectric.RuntimeEnvironment

/** The app's process-wide state, as the tests of every screen need it. */
object AppState {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * The app keeps its preferences, history, offline queue, exchange rates, update check and shop
     * balance in process-wide singletons, which outlive a Robolectric test while a real phone starts
     * each process without them; they are dropped so that each test starts from a freshly installed
     * app. The app registers itself with the offline queue when it starts (App.onCreate, which has
     * run by the time a test calls this), so it is registered again with the new queue. Also starts
     * this sandbox's stub server and points the app at it.
     *
     * [keepRates] keeps Bank, the exchange rates loaded by an earlier test of the sandbox. The app
     * numbers its HTTP requests by System.currentTimeMillis(), which Robolectric holds still, and
     * the first of two concurrent requests to be answered cancels the other; a fresh Bank adds the
     * rate request to the main screen's start, and tests that wait for the rate without testing
     * its load (sale, card) would then hang now and then.
     */
    fun fresh(keepRates: Boolean = false) {
        StubServer.server
        forget(PreferencesStorageExplorer::class.java, "mThis")
        forget(Chronicler::class.java, "chronicler")
        forget(OnlineDiscountReqOfflineStorage::class.java, "offlineStorage")
        if (!keepRates) forget(Bank::class.java, "bank")
        forget(UpdateWatcher::class.java, "watcher")
        val shop = Shop.getInstance()
        Shop::class.java.getDeclaredField("balance").apply { isAccessible = true }.set(shop, ShopBalanceState())
        (Shop::class.java.getDeclaredField("updateListeners").apply { isAccessible = true }.get(shop) as MutableSet<*>).clear()
        (app as App).let { OnlineDiscountReqOfflineStorage.getInstance(it).addOfflineReqListener(it) }
    }

    /** Drops one static singleton field, so the app builds it anew on its next use. */
    fun forget(owner: Class<*>, field: String) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    /** A seller saved as the settings screen saves it. */
    fun seller(id: String, key: String, tag: Currency.Tag): Seller =
        Seller().apply { this.id = id; this.key = key; currency = Currency(tag) }.also { it.saveSetting(app) }
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
