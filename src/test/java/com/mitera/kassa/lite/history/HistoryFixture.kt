package com.mitera.kassa.lite.history

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.api.dara.discount.online.DaraOnlineDiscount
import com.mitera.kassa.lite.api.dara.discount.online.OnlineDiscountRequestManager
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.dara.history.screen.ChronicleHistoryActivity
import com.mitera.kassa.lite.dara.main.MainActivity
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Shared set-up for the history, export and scanner tests: a EUR seller, real sales, the screens. */
internal object HistoryFixture {
    val app: Application get() = AppState.app

    /** Each test gets its own app state; see [AppState.fresh]. */
    fun forgetSingletons() = AppState.fresh()

    /** Merchant 2002 of the stub data; EUR is the API's base currency, so no rate load is needed. */
    fun eurSeller(): Seller = AppState.seller("2002", "eurShopKey2002", Currency.Tag.EUR)

    fun discountPayload(seller: Seller, card: String, price: Double, discount: Int) = DaraOnlineDiscount().apply {
        this.seller = seller
        buyer = Buyer().apply { daraCard.id = card }
        this.price = Coin(price, seller.currency)
        this.discount = discount
    }

    /** Sends a discount sale as the app does and runs the looper until the server has answered. */
    fun sendSale(payload: DaraOnlineDiscount): String {
        var outcome: String? = null
        OnlineDiscountRequestManager.getInstance().newRequest(app, payload, object : RequestCallback<Any> {
            override fun onSuccess(responce: Any) { outcome = "ok" }
            override fun onError(errorRes: ReqBadResponse) { outcome = "error: " + errorRes.message }
            override fun onFailed(failedRes: ReqBadResponse) { outcome = "failed: " + failedRes.message }
        })
        StubServer.idleUntil { outcome != null }
        return outcome!!
    }

    fun history(): List<ChronicleObject> = Chronicler.getInstance(app).historyCut

    /** The main screen with a seller, its History button clicked, and the history screen it asked for. */
    class Opened(val main: MainActivity, val request: Intent, val history: ChronicleHistoryActivity)

    fun openHistoryFromMain(): Opened {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StubServer.idleUntil { true }
        shadowOf(main).clearNextStartedActivities()
        buttonWithText(main, "History").performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        check(started.requestCode == ChronicleHistoryActivity.REQUEST_CODE)
        val history = Robolectric.buildActivity(ChronicleHistoryActivity::class.java, started.intent).setup().get()
        return Opened(main, started.intent, history)
    }

    fun buttonWithText(activity: Activity, text: String): Button {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.filterIsInstance<Button>().single()
    }

    /** Lays the list out tall enough that every entry is bound to its row. */
    fun rows(history: ChronicleHistoryActivity): List<View> {
        val list = history.findViewById<RecyclerView>(R.id.sale_history_recycler_view)
        StubServer.idleUntil { true }
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 20000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }
}

