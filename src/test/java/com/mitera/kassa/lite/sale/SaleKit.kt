/*
 * Provides the helpers the sale tests share. They cover access to the app and its storage,
 * emptying the process-wide singletons, and opening the main screen once its exchange rate is
 * loaded. They also type into the sale fields, find dialogs and buttons, switch the network and
 * read the sales the stub server recorded. Dialog lookup and confirmation idle the main looper,
 * because showing a dialog and handling a click post work to it that tests must see before
 * asserting.
 */
package com.mitera.kassa.lite.sale

import android.app.DialogFragment
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.text
import com.mitera.kassa.lite.api.dara.discount.online.OnlineDiscountReqOfflineStorage
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.dara.main.MainActivity
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** What the sale tests share: the app's own storage, the main screen with a seller, the dialogs. */
object SaleKit {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    /**
     * Without arguments, plain getString is used, so the text is not formatted and placeholders
     * such as %desc% can still be replaced by the caller.
     */
    fun str(id: Int, vararg args: Any): String = if (args.isEmpty()) app.getString(id) else app.getString(id, *args)

    /**
     * Returns null when no toast has been shown since the last reset.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun prefs(): PreferencesStorageExplorer = PreferencesStorageExplorer.getInstance(app)

    /**
     * The pending sales the offline storage holds for resending.
     */
    fun queue() = OnlineDiscountReqOfflineStorage.getInstance(app).getQueue()

    /** The app keeps its storage in process-wide singletons; each test starts and ends with them empty. */
    fun clean() = AppState.fresh()

    fun saveSeller(id: String, key: String, tag: Currency.Tag) {
        AppState.seller(id, key, tag)
    }

    /** The launcher screen of a set-up seller, once the seller's exchange rate is shown. */
    fun openMain(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits until the rate label holds a loaded rate, so a test starts only after the startup
        // requests behind that label have been answered.
        StubServer.idleUntil { controller.get().text(R.id.tvKurs).let { it.isNotEmpty() && !it.contains("not loaded") } }
        return controller
    }

    /** Types text key by key, so the field's formatter runs as it would for the cashier. */
    fun EditText.type(text: String) = text.forEach { append(it.toString()) }

    /**
     * Only the card login is typed key by key; price and discount are set in one step.
     */
    fun MainActivity.fill(login: String, price: String, discount: String) {
        findViewById<EditText>(R.id.edCartNum).type(login)
        findViewById<EditText>(R.id.edSumma).setText(price)
        findViewById<EditText>(R.id.edit_text_discount_percent).setText(discount)
    }

    fun MainActivity.dialog(tag: String): DialogFragment? {
        // The looper is idled first so that posted show() calls run; pending transactions are then
        // executed so the fragment can be found by its tag. The method returns null if no dialog
        // with that tag is shown.
        shadowOf(Looper.getMainLooper()).idle()
        fragmentManager.executePendingTransactions()
        return fragmentManager.findFragmentByTag(tag) as DialogFragment?
    }

    fun MainActivity.confirmSale() {
        // The !! fails the test if the sale confirmation dialog was not shown.
        val confirm = dialog("fragment_sale_confirm")!!
        confirm.dialog.findViewById<Button>(R.id.confirmButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Searches the view tree for a Button with exactly this text and throws if none matches.
     */
    fun View.button(text: String): Button = find(this) { it is Button && it.text.toString() == text } as Button

    /**
     * Searches depth first, checking a view before its children, and returns the first match.
     */
    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    fun newestHistory(): ChronicleObject = Chronicler.getInstance(app).historyCut.first

    /**
     * When on is false, no active network is set, which the app sees as having no connection; when
     * on is true, a connected Wi-Fi network is set.
     */
    fun network(on: Boolean) {
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        cm.setActiveNetworkInfo(
            if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
            else null
        )
    }

    /** The discount sales the stub server recorded for a merchant: merchant_transaction_id to record. */
    fun serverSales(merchantId: String): Map<String, String> =
        StubServer.merchantField<Map<String, String>>(merchantId, "transactions") { HashMap(it) }
}

