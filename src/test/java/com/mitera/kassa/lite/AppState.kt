package com.mitera.kassa.lite

import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.TextView
import com.android.volley.RequestQueue
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.api.Shop
import com.mitera.kassa.lite.api.dara.balance.shop.ShopBalanceState
import com.mitera.kassa.lite.api.dara.discount.online.OnlineDiscountReqOfflineStorage
import com.mitera.kassa.lite.api.finance.Bank
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.app.update.UpdateWatcher
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.network.request.queue.HttpReqQueue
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
     */
    fun fresh() {
        StubServer.server
        leave()
        (app as App).let { OnlineDiscountReqOfflineStorage.getInstance(it).addOfflineReqListener(it) }
    }

    /**
     * For a test's end: cancels the requests still out, so that no answer reaches the next test,
     * and drops the singletons, so that the next test's App.onCreate (which runs before its set-up)
     * finds nothing of this test, such as a saved offline queue to resend.
     */
    fun leave() {
        HttpReqQueue::class.java.getDeclaredField("httpReqQueue").apply { isAccessible = true }.get(null)?.let { queue ->
            (HttpReqQueue::class.java.getDeclaredField("volleyReqQueue").apply { isAccessible = true }.get(queue) as RequestQueue).cancelAll { true }
        }
        forget(PreferencesStorageExplorer::class.java, "mThis")
        forget(Chronicler::class.java, "chronicler")
        forget(OnlineDiscountReqOfflineStorage::class.java, "offlineStorage")
        forget(Bank::class.java, "bank")
        forget(UpdateWatcher::class.java, "watcher")
        val shop = Shop.getInstance()
        Shop::class.java.getDeclaredField("balance").apply { isAccessible = true }.set(shop, ShopBalanceState())
        (Shop::class.java.getDeclaredField("updateListeners").apply { isAccessible = true }.get(shop) as MutableSet<*>).clear()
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
