package com.mitera.kassa.lite.card

import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.robolectric.RuntimeEnvironment
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.dara.main.MainActivity
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import kotlin.random.Random

/**
 * Shared steps of the card tests: a seller set up as the settings screen would leave it, the main
 * screen started as the phone starts it, and the screens the app opens from there.
 */
object CardFlows {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * The app keeps its preferences and its history in process-wide singletons, which outlive a
     * Robolectric test; they are dropped so that each test starts from a freshly installed app.
     */
    fun freshApp() {
        forget(PreferencesStorageExplorer::class.java, "mThis")
        forget(Chronicler::class.java, "chronicler")
        PreferencesStorageExplorer.getInstance(app)
        // StubServer starts one server per Robolectric sandbox but points the app at it through
        // JVM-wide properties, so they are pointed back at this sandbox's server.
        System.setProperty("kassa.endpoint", "http://127.0.0.1:${StubServer.server.port()}")
        System.setProperty("kassa.rate.url", "http://127.0.0.1:${StubServer.server.port()}/v2/currency/rate")
    }

    fun forgetApp() {
        forget(PreferencesStorageExplorer::class.java, "mThis")
        forget(Chronicler::class.java, "chronicler")
    }

    private fun forget(owner: Class<*>, field: String) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    /** The rouble shop of the stub data, with the given settings switched on. */
    fun rubSeller(vararg switchedOn: String) {
        Seller().apply { id = "1001"; key = "rubShopKey1001"; currency = Currency(Currency.Tag.RUB) }.saveSetting(app)
        switchedOn.forEach { PreferencesStorageExplorer.getInstance(app).saveBoolean(it, true) }
    }

    /** The main screen, once it shows the loaded exchange rate. */
    fun mainScreen(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StubServer.idleUntil { main.text(R.id.tvKurs).contains("98.5") }
        return main
    }

    /** Starts the activity the app itself asked for last, from the intent it built. */
    fun <A : Activity> opened(from: Activity, type: Class<A>): A {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component!!.className == type.name) { "opened ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Hands the finished activity's result back to the activity that started it. */
    fun giveResult(to: Activity, finished: Activity) {
        val started = shadowOf(to).nextStartedActivityForResult
        shadowOf(to).receiveResult(started.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
    }

    fun awaitToast(text: String) = StubServer.idleUntil { ShadowToast.getTextOfLatestToast() == text }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.click(id: Int) = check(findViewById<View>(id).performClick()) { "nothing listens to $id" }

    fun history(): List<ChronicleObject> = Chronicler.getInstance(app).historyCut

    /** The history as the app reads it from storage when it is started again. */
    fun storedHistory(): List<ChronicleObject> {
        forget(Chronicler::class.java, "chronicler")
        return history()
    }

    /** Numbers nobody in the stub data has, so each run registers someone new. */
    fun newPhone() = "+7 9" + (1..9).joinToString("") { Random.nextInt(10).toString() }

    fun newCard() = "4111" + (1..12).joinToString("") { Random.nextInt(10).toString() }

    fun digits(s: String) = s.filter { it.isDigit() }

    fun str(id: Int): String = app.getString(id)
}

/**
 * The app targets SDK 28, where a phone gives Toast.makeText its standard view (a layout whose
 * first child is the message TextView, which BigToast enlarges). Robolectric's toast has no view
 * at all, so this gives it one of that shape; the text is still recorded by ShadowToast.
 */
@Implements(Toast::class)
class LegacyToast : ShadowToast() {
    @Implementation
    override fun getView(): View = super.getView() ?: RuntimeEnvironment.getApplication().let { context ->
        LinearLayout(context).apply { addView(TextView(context)) }.also { setView(it) }
    }
}
