/*
 * Covers the settings screen that a main screen without a seller opens. Each test takes the intent
 * that MainActivity started and builds the settings activity from it. A save is accepted only
 * after the server confirms the id and key. On success, the screen finishes with wasChange set,
 * and handing that result back to the main screen reloads the rate and balance. Rejected, invalid
 * or unreachable checks store nothing. A scanned seller QR fills in the id and key, while a stored
 * key is shown as a placeholder and kept when saved untouched. Five taps on the info text switch
 * between PUBLIC and DEBUG mode.
 */
package com.mitera.kassa.lite.sale

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.barcode.scanner.BarcodeScannerActivity
import com.mitera.kassa.lite.dara.main.MainActivity
import com.mitera.kassa.lite.dara.settings.SettingsActivity
import com.mitera.kassa.lite.sale.SaleKit.app
import com.mitera.kassa.lite.sale.SaleKit.button
import com.mitera.kassa.lite.sale.SaleKit.network
import com.mitera.kassa.lite.sale.SaleKit.prefs
import com.mitera.kassa.lite.sale.SaleKit.str
import com.mitera.kassa.lite.text
import com.mitera.kassa.lite.sale.SaleKit.toast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SaleSettingsTest {
    @Before fun before() = SaleKit.clean()
    @After fun after() = AppState.leave()

    private fun SettingsActivity.field(id: Int) = findViewById<EditText>(id)
    private fun SettingsActivity.currency(tag: String) = window.decorView.findViewWithTag<RadioButton>(tag)
    private fun SettingsActivity.save() {
        window.decorView.button("Save").performClick()
        // The wait ends once the toast is no longer the sending message. A validation error that
        // sends no request ends it at once, because its own toast is already showing.
        StubServer.idleUntil { toast() != str(R.string.settings_screen_msg_sending_ping_pong) }
    }

    /** The settings screen the main screen opens, as the app starts it. */
    private fun openSettings(main: MainActivity): Pair<Intent, SettingsActivity> {
        // A main screen without a seller starts the settings screen during setup. The intent is
        // returned so the result can be handed back to that same request.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
        return started to Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get()
    }

    @Test
    fun savingCheckedCredentialsUpdatesTheMainScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val (request, settings) = openSettings(main)
        settings.field(R.id.edId).setText("1001")
        settings.field(R.id.edKey).setText("rubShopKey1001")
        // The currencies act as a radio group, so choosing RUB clears KGS.
        settings.currency("KGS").performClick()
        settings.currency("RUB").performClick()
        assertFalse(settings.currency("KGS").isChecked)
        settings.findViewById<CheckBox>(R.id.cbAskIdTovar).performClick()
        settings.findViewById<CheckBox>(R.id.check_box_card_payments).performClick()
        // The surrounding spaces are removed before the value is stored as "sponsor7".
        settings.field(R.id.sponsor).setText(" sponsor7 ")

        settings.save()

        assertEquals(str(R.string.ping_pong_msg_key_id_ok), toast())
        assertTrue(settings.isFinishing)
        val result = shadowOf(settings).resultIntent
        assertTrue(result.getBooleanExtra("wasChange", false))
        assertEquals("sponsor7", prefs().getString("sponsor_login", ""))
        assertTrue(prefs().getBoolean("card_payments_enabled", false))
        // The default of true means this passes only if false was actually stored.
        assertFalse(prefs().getBoolean("cash_withdrawal_enabled", true))

        // Handing the result back to the main screen makes it load the rate and balance for the
        // new seller.
        shadowOf(main).receiveResult(request, shadowOf(settings).resultCode, result)
        StubServer.idleUntil { main.text(R.id.tvKurs) == "Rate EUR/RUB: 98.5" }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.itemIdFrameLayoutContainer).visibility)
        StubServer.idleUntil { main.findViewById<ProgressBar>(R.id.pb_shop_balance).progress == 72 }
    }

    @Test
    fun aRejectedOrUnreachableCheckSavesNothing() {
        val (_, settings) = openSettings(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        settings.field(R.id.edKey).setText("notTheKey")
        settings.currency("RUB").performClick()
        settings.save()
        // With the id empty, the check is refused before any request is sent.
        assertEquals(str(R.string.seller_check_field_msg_empty_id), toast())

        settings.field(R.id.edId).setText("1001")
        settings.save()
        assertEquals(str(R.string.ping_pong_msg_key_id_incorrect), toast())

        settings.field(R.id.edKey).setText("rubShopKey1001")
        // The key is now correct, so only the missing network makes the save fail.
        network(false)
        settings.save()
        assertEquals(str(R.string.settings_screen_msg_save_failed) + " " + str(R.string.ping_pong_msg_server_error_no_connection), toast())

        assertFalse(settings.isFinishing)
        // None of the three attempts left a seller set up.
        assertFalse(Seller().readSettings(app).isSetUp())
    }

    @Test
    fun theSellersQrFillsTheFieldsAndASavedKeyStaysBehindThePlaceholder() {
        val (_, settings) = openSettings(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        settings.findViewById<View>(R.id.btn_scann_bar_code).performClick()
        val scan = shadowOf(settings).nextStartedActivityForResult
        assertEquals(BarcodeScannerActivity::class.java.name, scan.intent.component!!.className)

        // Text that is not JSON and JSON without a key both give the same scanner error.
        shadowOf(settings).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(BarcodeScannerActivity.ACTIVITY_RESULT_INTENT_CONTENT, "no seller here"))
        assertEquals(str(R.string.settings_screen_scanner_error_1), toast())
        ShadowToast.reset()
        shadowOf(settings).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(BarcodeScannerActivity.ACTIVITY_RESULT_INTENT_CONTENT, """{"type":"qr-bill","id":"2002"}"""))
        assertEquals(str(R.string.settings_screen_scanner_error_1), toast())

        shadowOf(settings).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(BarcodeScannerActivity.ACTIVITY_RESULT_INTENT_CONTENT, """{"key":"eurShopKey2002","id":"2002"}"""))
        assertEquals("2002", settings.field(R.id.edId).text.toString())
        assertEquals("eurShopKey2002", settings.field(R.id.edKey).text.toString())
        // The QR carries no currency, so EUR is chosen by hand.
        settings.currency("EUR").performClick()
        settings.save()
        assertEquals(str(R.string.ping_pong_msg_key_id_ok), toast())

        // Opened again, the stored seller is shown with the key hidden; saving it untouched keeps the key.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("2002", again.field(R.id.edId).text.toString())
        // The stored key is replaced by 24 asterisks in the field.
        assertEquals("************************", again.field(R.id.edKey).text.toString())
        assertTrue(again.currency("EUR").isChecked)
        // A seller QR with a key but no id is refused and leaves the kept key as it was.
        again.findViewById<View>(R.id.btn_scann_bar_code).performClick()
        // This QR has no id, so it is refused and the placeholder, with the key behind it, stays
        // as it was.
        shadowOf(again).receiveResult(shadowOf(again).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(BarcodeScannerActivity.ACTIVITY_RESULT_INTENT_CONTENT, """{"key":"someOtherKey"}"""))
        assertEquals(str(R.string.settings_screen_scanner_error_1), toast())
        again.save()
        assertEquals(str(R.string.ping_pong_msg_key_id_ok), toast())
        // Saving with the placeholder still in the field keeps the stored key.
        assertEquals("eurShopKey2002", Seller().readSettings(app).key)
    }

    @Test
    fun fiveTapsOnTheInfoWithKgsAndBothTogglesOffSwitchTheAppMode() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val info = settings.findViewById<View>(R.id.text_info)
        settings.currency("KGS").performClick()
        // Four taps with KGS chosen and both toggles off bring the count to four.
        repeat(4) { info.performClick() }
        // A tap while a toggle is on starts the count again.
        settings.findViewById<CheckBox>(R.id.check_box_auto_repeat_failed_sales).performClick()
        info.performClick()
        settings.findViewById<CheckBox>(R.id.check_box_auto_repeat_failed_sales).performClick()
        repeat(4) { info.performClick() }
        assertEquals(App.AppMode.PUBLIC, App.getAppMode())

        // The fifth tap of the new count switches to DEBUG, shows the endpoint and stores the
        // mode's ordinal in preferences.
        info.performClick()
        assertEquals(App.AppMode.DEBUG, App.getAppMode())
        assertEquals("Mode: DEBUG\nEndpoint:" + App.getEndpoint(), toast())
        assertEquals(App.AppMode.DEBUG.ordinal, prefs().getInt(App.STORAGE_KEY_APP_MODE, -1))

        // Another five taps switch the mode back to PUBLIC.
        repeat(5) { info.performClick() }
        assertEquals(App.AppMode.PUBLIC, App.getAppMode())
    }
}
