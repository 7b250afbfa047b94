/*
 * Drives a card payment from the main screen through the SMS code step to the payment step,
 * against the stub server. Each test starts a fresh app with the rouble seller and card payments
 * on, fills card number, price and discount, and picks the first row of the action dialog opened
 * by a long press on Send. Codes the server sent are read back with lastSms, and outcomes are
 * checked in shown texts, toasts, activity results and the payment history, in memory and as
 * reloaded from storage.
 */
package com.mitera.kassa.lite.card

import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.view.View
import android.widget.TextView
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.card.CardFlows.awaitToast
import com.mitera.kassa.lite.card.CardFlows.click
import com.mitera.kassa.lite.card.CardFlows.giveResult
import com.mitera.kassa.lite.card.CardFlows.history
import com.mitera.kassa.lite.card.CardFlows.latestToast
import com.mitera.kassa.lite.card.CardFlows.mainScreen
import com.mitera.kassa.lite.card.CardFlows.opened
import com.mitera.kassa.lite.card.CardFlows.storedHistory
import com.mitera.kassa.lite.card.CardFlows.str
import com.mitera.kassa.lite.text
import com.mitera.kassa.lite.card.CardFlows.type
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.`object`.OnlinePaymentM2ChrObj
import com.mitera.kassa.lite.dara.main.MainActivity
import com.mitera.kassa.lite.dara.payment.DaraPaymentActivity
import com.mitera.kassa.lite.dara.payment.payment.PaymentPaymentFragment
import com.mitera.kassa.lite.dara.payment.sms.PaymentSmsFragment
import com.mitera.kassa.lite.sale.SaleKit
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class CardPaymentTest {
    /**
     * freshApp runs first because it drops the preferences singleton; saving the seller afterwards
     * keeps the setting for the test.
     */
    @Before
    fun seller() { CardFlows.freshApp(); CardFlows.rubSeller("card_payments_enabled") }

    @After
    fun forget() = AppState.leave()

    /** The action dialog the long press on Send opens. */
    private fun actions(main: MainActivity): AlertDialog {
        // The condition holds at once, so this idles the main looper a single time, handling
        // pending work before the long press.
        StubServer.idleUntil { true }
        assertTrue(main.findViewById<View>(R.id.btn_send_data).performLongClick())
        // The dialog fragment is added through the fragment manager, so it may appear only after
        // the looper has run.
        StubServer.idleUntil { main.fragmentManager.findFragmentByTag("dara_action_type_dialog_fragment") != null }
        return (main.fragmentManager.findFragmentByTag("dara_action_type_dialog_fragment") as DialogFragment).dialog as AlertDialog
    }

    /**
     * The position is the row index; row 0 is the card payment in every test here.
     */
    private fun AlertDialog.choose(position: Int) = listView.performItemClick(null, position, 0)

    private fun fillForm(main: MainActivity, card: String, price: String) {
        main.type(R.id.edCartNum, card)
        main.type(R.id.edSumma, price)
        // A discount is required: without it the payment is refused with the empty-discount toast,
        // as thePaymentEntryNeedsItsSettingAndAFilledForm shows.
        main.type(R.id.edit_text_discount_percent, "5")
    }

    /** Fills the form and picks the payment, which asks the main screen to open its screen. */
    private fun choosePayment(main: MainActivity, card: String, price: String) {
        fillForm(main, card, price)
        actions(main).choose(0)
    }

    private fun paymentScreen(main: MainActivity, card: String, price: String): DaraPaymentActivity {
        choosePayment(main, card, price)
        val payment = opened(main, DaraPaymentActivity::class.java)
        // The screen is returned only once the server has sent the code, so lastSms can read it.
        StubServer.idleUntil { latestToast() == str(R.string.payment_screen_msg_sms_code_have_send) }
        return payment
    }

    /**
     * The current step is whichever fragment sits in the container: PaymentSmsFragment for the
     * code, PaymentPaymentFragment after it.
     */
    private fun DaraPaymentActivity.step() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun DaraPaymentActivity.enterCode(code: String) {
        type(R.id.smsCode, code)
        click(R.id.continueButton)
    }

    private fun DaraPaymentActivity.toPaymentStep(code: String) {
        enterCode(code)
        StubServer.idleUntil { step() is PaymentPaymentFragment }
    }

    private fun payments() = history().filterIsInstance<OnlinePaymentM2ChrObj>()

    @Test
    fun theCodeFromTheServerPaysTheFullPriceAndTheMainFormIsCleared() {
        val main = mainScreen()
        val payment = paymentScreen(main, "4000 1234 1234 1234", "500")
        assertEquals("500.0 RUB", payment.text(R.id.text_price))
        // The countdown shows minutes and seconds, starting at 00 or 01 minutes.
        assertTrue(Regex("0[01]:\\d\\d").matches(payment.text(R.id.timerDisplay)))
        assertFalse(payment.findViewById<View>(R.id.requestSms).isEnabled)

        // lastSms is keyed by the card number without its spaces.
        payment.toPaymentStep(StubServer.server.lastSms("4000123412341234"))
        assertEquals("500.0 RUB", payment.text(R.id.text_payed_value))
        assertEquals("0.0 RUB", payment.text(R.id.text_left_to_pay_value))
        assertEquals(str(R.string.payment_payment_fragment_pay_done_sublabel_text), payment.text(R.id.text_pay_done_info))

        payment.click(R.id.btn_done)
        StubServer.idleUntil { payment.isFinishing }
        assertEquals(str(R.string.payment_screen_msg_payment_success), latestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(payment).resultCode)
        // The main screen clears its form only on receiving the payment screen's RESULT_OK.
        giveResult(main, payment)
        assertEquals("", main.text(R.id.edSumma))
        assertEquals("", main.text(R.id.edCartNum))
        assertEquals(ChronicleObject.State.SUCCESS, payments().single().state)
        // storedHistory drops the Chronicler singleton, so this entry is the one read back from
        // storage.
        val stored = storedHistory().filterIsInstance<OnlinePaymentM2ChrObj>().single()
        assertEquals(app().getString(R.string.history_screen_payment_item_text_success_full_paid, "500.0 RUB"),
            stored.buildDisplayStatusMessage())
    }

    @Test
    fun leavingTheCodeStepBeforeTheCodeIsSentKeepsTheAppRunning() {
        val main = mainScreen()
        choosePayment(main, "4000 1234 1234 1234", "300")
        // the server's lock holds its answer back until the screen is gone
        synchronized(StubServer.server) {
            // The payment screen is built and destroyed while the lock is held; the toast awaited
            // afterwards shows the late answer is still handled once the screen is gone.
            Robolectric.buildActivity(DaraPaymentActivity::class.java, shadowOf(main).nextStartedActivity).setup().pause().stop().destroy()
        }
        awaitToast(str(R.string.payment_screen_msg_sms_code_have_send))
    }

    @Test
    fun withoutAConnectionTheCodeCanBeAskedForAgain() {
        val main = mainScreen()
        choosePayment(main, "4000 1234 1234 1234", "300")
        // Called between choosing and opening, so the payment screen is created with it already in
        // force.
        SaleKit.network(false)
        val payment = opened(main, DaraPaymentActivity::class.java)
        assertEquals(str(R.string.sms_session_msg_server_error_no_connection), latestToast())
        assertTrue(payment.findViewById<View>(R.id.requestSms).isEnabled)
    }

    @Test
    fun theActionDialogOfARecreatedMainScreenStillOpensThePayment() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        StubServer.idleUntil { screen.get().text(R.id.tvKurs).contains("98.5") }
        fillForm(screen.get(), "4000 1234 1234 1234", "300")
        actions(screen.get())
        // recreate destroys and rebuilds the activity; the dialog comes back from the fragment
        // manager under the same tag, and its row must still reach the new main screen.
        screen.recreate()

        ((screen.get().fragmentManager.findFragmentByTag("dara_action_type_dialog_fragment") as DialogFragment).dialog as AlertDialog).choose(0)
        opened(screen.get(), DaraPaymentActivity::class.java)
    }

    @Test
    fun aBuyerWithoutFundsIsShownTheWholePriceAsLeftToPay() {
        val payment = paymentScreen(mainScreen(), "4000 5678 5678 5678", "300")
        payment.toPaymentStep(StubServer.server.lastSms("4000567856785678"))
        assertEquals("0.0 RUB", payment.text(R.id.text_payed_value))
        assertEquals("300.0 RUB", payment.text(R.id.text_left_to_pay_value))
        // The string carries a %percent token, not a format argument, so it is replaced by hand.
        assertEquals(str(R.string.payment_payment_fragment_pay_done_sublabel_text_partially).replace("%percent", "0.0"),
            payment.text(R.id.text_pay_done_info))

        payment.click(R.id.btn_done)
        StubServer.idleUntil { payment.isFinishing }
        assertEquals(app().getString(R.string.history_screen_payment_item_text_success_partially_paid, "0.0 / 300.0 RUB"),
            payments().single().buildDisplayStatusMessage())
    }

    @Test
    fun aWrongCodeKeepsTheCodeStepAndACodeNoLongerValidAtDoneGoesBackToIt() {
        val payment = paymentScreen(mainScreen(), "4000 9999 8888 7777", "200")
        val code = StubServer.server.lastSms("4000999988887777")

        payment.enterCode("12")
        // A code shorter than four digits is refused before any request.
        assertEquals(str(R.string.sms_session_check_field_msg_not_4_length_sms_code), latestToast())
        // Picks a code sure to differ from the one sent: 1111 when the real code is 0000, else
        // 0000.
        payment.enterCode(if (code == "0000") "1111" else "0000")
        awaitToast(str(R.string.buyer_balance_msg_server_error_template) + " " + str(R.string.api_response_interpreter_wrong_sms_pin))
        assertTrue(payment.step() is PaymentSmsFragment)

        payment.toPaymentStep(code)
        // the buyer has a new code sent meanwhile, so the one entered is refused by the sale
        requestCode("4000999988887777")
        payment.click(R.id.btn_done)
        // Done with a code the server no longer accepts returns to the code step, and the history
        // entry records a server error.
        StubServer.idleUntil { payment.step() is PaymentSmsFragment }
        assertEquals(str(R.string.online_payment_msg_template) + " " + str(R.string.api_response_interpreter_wrong_sms_pin), latestToast())
        assertEquals(ChronicleObject.State.SERVER_ERROR, payments().single().state)

        // The newest code finishes the same payment: the history still holds a single entry, now a
        // success.
        payment.toPaymentStep(StubServer.server.lastSms("4000999988887777"))
        payment.click(R.id.btn_done)
        StubServer.idleUntil { payment.isFinishing }
        assertEquals(ChronicleObject.State.SUCCESS, payments().single().state)
    }

    @Test
    fun thePaymentEntryNeedsItsSettingAndAFilledForm() {
        val main = mainScreen()
        main.type(R.id.edCartNum, "4000 1234 1234 1234")
        main.type(R.id.edSumma, "100")
        actions(main).choose(0)
        assertEquals(str(R.string.dara_payload_check_field_msg_empty_discount), latestToast())
        // The refused form starts no activity.
        assertNull(shadowOf(main).nextStartedActivity)

        PreferencesStorageExplorer.getInstance(app()).saveBoolean("card_payments_enabled", false)
        val dialog = actions(main)
        // With the setting off, the payment row is disabled and shows the disabled hint instead.
        assertFalse(dialog.listView.adapter.isEnabled(0))
        val row = dialog.listView.adapter.getView(0, null, dialog.listView)
        assertEquals(str(R.string.action_dialog_disabled_item_hint), row.findViewById<TextView>(R.id.descriptionTextView).text)
    }

    private fun app() = CardFlows.app

    /** The buyer asks for a code elsewhere; the server then holds only the newer one. */
    private fun requestCode(card: String) {
        // Calls the stub server directly, outside the app, on the port this sandbox's server
        // bound.
        val connection = URI("http://127.0.0.1:${StubServer.server.port()}/v2/code").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // The form body names the buyer by card number and uses the key rubSeller saved for shop
        // 1001.
        connection.outputStream.use { it.write("buyer_ident=$card&token=rubShopKey1001".toByteArray()) }
        // Any status other than 200 fails the test here with an IllegalStateException.
        check(connection.responseCode == 200)
        connection.inputStream.close()
    }
}
