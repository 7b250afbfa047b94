package com.mitera.kassa.lite.card

import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.EditText
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.text
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.dara.main.MainActivity
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.random.Random

/**
 * Shared steps of the card tests: a seller set up as the settings screen would leave it, the main
 * screen started as the phone starts it, and the screens the app opens from there.
 */
object CardFlows {
    val app: Application get() = AppState.app

    /** Each test starts (and leaves) a freshly installed app; see [AppState.fresh]. */
    fun freshApp() = AppState.fresh()

    /** The rouble shop of the stub data, with the given settings switched on. */
    fun rubSeller(vararg switchedOn: String) {
        AppState.seller("1001", "rubShopKey1001", Currency.Tag.RUB)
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

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.click(id: Int) = check(findViewById<View>(id).performClick()) { "nothing listens to $id" }

    fun history(): List<ChronicleObject> = Chronicler.getInstance(app).historyCut

    /** The history as the app reads it from storage when it is started again. */
    fun storedHistory(): List<ChronicleObject> {
        AppState.forget(Chronicler::class.java, "chronicler")
        return history()
    }

    /** Numbers nobody in the stub data has, so each run registers someone new. */
    fun newPhone() = "+7 9" + (1..9).joinToString("") { Random.nextInt(10).toString() }

    fun newCard() = "4111" + (1..12).joinToString("") { Random.nextInt(10).toString() }

    fun digits(s: String) = s.filter { it.isDigit() }

    fun str(id: Int): String = app.getString(id)
}

