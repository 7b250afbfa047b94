/*
 * Robolectric tests cover cash withdrawal for a rouble seller set up with cash_withdrawal_enabled,
 * against the stub server. The withdrawal screen is reached by long-pressing the main screen's
 * send button and picking an action. Position 1 takes the buyer and price from the main form.
 * Position 2 opens the screen for a QR bill, which starts the barcode scanner at once; the test
 * answers it with receiveResult. After the code is requested, the test types the stub server's
 * last SMS and checks the toasts, the activity result, the withdrawal history entries and the
 * shop's cashouts list.
 */
package com.mitera.kassa.lite.card

import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.barcode.scanner.BarcodeScannerActivity
import com.mitera.kassa.lite.card.CardFlows.awaitToast
import com.mitera.kassa.lite.card.CardFlows.click
import com.mitera.kassa.lite.card.CardFlows.history
import com.mitera.kassa.lite.card.CardFlows.latestToast
import com.mitera.kassa.lite.card.CardFlows.mainScreen
import com.mitera.kassa.lite.card.CardFlows.opened
import com.mitera.kassa.lite.card.CardFlows.str
import com.mitera.kassa.lite.text
import com.mitera.kassa.lite.card.CardFlows.type
import com.mitera.kassa.lite.dara.cash.withdrawal.DaraCashWithdrawalActivity
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.`object`.CashWithdrawalChrObj
import com.mitera.kassa.lite.dara.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CashWithdrawalTest {
    /**
     * Each test starts from a fresh app, so withdrawal entries counted by a test are its own.
     */
    @Before
    fun seller() { CardFlows.freshApp(); CardFlows.rubSeller("cash_withdrawal_enabled") }

    @After
    fun forget() = AppState.leave()

    private fun chooseAction(main: MainActivity, position: Int) {
        // The long click must report that it was handled. The action dialog appears
        // asynchronously, so the test waits for its tagged fragment before clicking an item by
        // position.
        assertTrue(main.findViewById<View>(R.id.btn_send_data).performLongClick())
        StubServer.idleUntil { main.fragmentManager.findFragmentByTag("dara_action_type_dialog_fragment") != null }
        val dialog = (main.fragmentManager.findFragmentByTag("dara_action_type_dialog_fragment") as DialogFragment).dialog as AlertDialog
        dialog.listView.performItemClick(null, position, 0)
    }

    /** The withdrawal screen for the buyer and price of the main form, once the code is sent. */
    private fun fromTheForm(card: String, price: String): DaraCashWithdrawalActivity {
        val main = mainScreen()
        main.type(R.id.edCartNum, card)
        main.type(R.id.edSumma, price)
        // Position 1 is the withdrawal that reads the card and price typed in the main form.
        chooseAction(main, 1)
        val cash = opened(main, DaraCashWithdrawalActivity::class.java)
        // Waiting for this toast ensures the SMS exists before the caller reads it from the stub
        // server.
        awaitToast(str(R.string.cash_withdrawal_screen_msg_have_requested_sms_code))
        return cash
    }

    /** The withdrawal screen of the QR entry, with the scanner it opened at once. */
    private fun fromAQrBill(): Pair<DaraCashWithdrawalActivity, Intent> {
        val main = mainScreen()
        chooseAction(main, 2)
        val cash = opened(main, DaraCashWithdrawalActivity::class.java)
        // The intent is only peeked, not consumed, so the same intent can be answered later
        // through receiveResult.
        val scanner = shadowOf(cash).peekNextStartedActivity()
        assertEquals(BarcodeScannerActivity::class.java.name, scanner.component!!.className)
        return cash to scanner
    }

    private fun DaraCashWithdrawalActivity.payOut(code: String) {
        type(R.id.et_sms_code, code)
        click(R.id.btn_done)
    }

    private fun withdrawals() = history().filterIsInstance<CashWithdrawalChrObj>()

    /** What the stub server paid out for the rouble shop: "ident sum currency" each. */
    private fun paidOut(): List<String> = StubServer.merchantField<List<String>>("1001", "cashouts") { it.toList() }

    @Test
    fun fromTheFormTheCodeIsRequestedTheAmountChangedAndPaidOut() {
        val cash = fromTheForm("4000 1234 1234 1234", "150")
        assertEquals("4000 1234 1234 1234", cash.text(R.id.text_buyer_ident))
        // The screen shows the price with a decimal comma, while payouts and the success message
        // use a point: "120,5" typed here becomes "120.5 RUB".
        assertEquals("150,0", cash.text(R.id.et_price_value))
        assertEquals("RUB", cash.text(R.id.text_currency_tag))
        // While a code session is live, the timeout bar shows and a new code cannot be requested.
        assertEquals(View.VISIBLE, cash.findViewById<View>(R.id.pb_sms_code_session_timeout).visibility)
        assertFalse(cash.findViewById<View>(R.id.btn_request_sms_code).isEnabled)

        cash.type(R.id.et_price_value, "120,5")
        // The SMS is looked up by the card number without its spaces.
        cash.payOut(StubServer.server.lastSms("4000123412341234"))
        StubServer.idleUntil { cash.isFinishing }
        assertEquals(CardFlows.app.getString(R.string.cash_withdrawal_screen_msg_withdrawal_success, "120.5 RUB"), latestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(cash).resultCode)
        assertEquals("4000123412341234 120.5 RUB", paidOut().last())
        assertEquals(str(R.string.history_screen_withdrawal_item_status_text_success), withdrawals().single().buildDisplayStatusMessage())
    }

    @Test
    fun aScannedQrBillIsPaidOutToItsBuyer() {
        val (cash, scanner) = fromAQrBill()
        // The bill's buyer_ident, sum and currency fill the screen, and a code is then requested
        // for that ident.
        shadowOf(cash).receiveResult(scanner, Activity.RESULT_OK, scanned("""{"type":"qr-bill","sum":75,"currency":"RUB","buyer_ident":"anna"}"""))
        awaitToast(str(R.string.cash_withdrawal_screen_msg_have_requested_sms_code))
        assertEquals("anna", cash.text(R.id.text_buyer_ident))
        assertEquals("75,0", cash.text(R.id.et_price_value))

        // the keyboard's Done, pressed again while the withdrawal is loading, sends it once
        cash.type(R.id.et_sms_code, StubServer.server.lastSms("anna"))
        // The count is taken right after the second Done action and before waiting, so it catches
        // a duplicate sent while the first is still loading.
        repeat(2) { cash.findViewById<EditText>(R.id.et_sms_code).onEditorAction(EditorInfo.IME_ACTION_DONE) }
        assertEquals(1, withdrawals().size)
        StubServer.idleUntil { cash.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(cash).resultCode)
        assertEquals("anna 75.0 RUB", paidOut().last())

        // another buyer's bill for the same sum, while anna's code still lives, gets its own code
        val (next, scanner2) = fromAQrBill()
        // Earlier toasts are cleared, so only a toast from the new screen can satisfy the wait.
        ShadowToast.reset()
        shadowOf(next).receiveResult(scanner2, Activity.RESULT_OK, scanned("""{"type":"qr-bill","sum":75,"currency":"RUB","buyer_ident":"chen"}"""))
        awaitToast(str(R.string.cash_withdrawal_screen_msg_have_requested_sms_code))
    }

    @Test
    fun aWrongOrShortCodeIsRefusedWithItsMessageAndRecorded() {
        val cash = fromTheForm("4000 9999 8888 7777", "40")
        val code = StubServer.server.lastSms("4000999988887777")
        val paidBefore = paidOut().size

        // A three-digit code is refused by the local check, so no entry or request is made.
        cash.payOut("123")
        assertEquals(str(R.string.sms_session_check_field_msg_not_4_length_sms_code), latestToast())
        assertTrue(withdrawals().isEmpty())

        // an amount edited to zero is checked, with the right code too, before anything is sent
        cash.type(R.id.et_price_value, "0")
        cash.payOut(code)
        // The message is compared as literal text rather than through a string resource.
        assertEquals("Не указана сумма", latestToast())
        assertTrue(withdrawals().isEmpty())
        // The amount is restored before trying a wrong code, so the refusal below comes from the
        // server.
        cash.type(R.id.et_price_value, "40")

        // This picks a code that surely differs from the real one, as in the registration tests.
        cash.payOut(if (code == "0000") "1111" else "0000")
        val refused = str(R.string.cash_withdrawal_msg_server_error_template)
        awaitToast(refused + " " + str(R.string.api_response_interpreter_wrong_sms_pin))
        // A refused withdrawal keeps the screen open. Its entry's status message is the template
        // followed by the reason in parentheses.
        assertFalse(cash.isFinishing)
        assertEquals(ChronicleObject.State.SERVER_ERROR, withdrawals().single().state)
        assertEquals(refused + " (" + str(R.string.api_response_interpreter_wrong_sms_pin) + ")", withdrawals().single().buildDisplayStatusMessage())
        // The refusal paid nothing out.
        assertEquals(paidBefore, paidOut().size)
    }

    @Test
    fun aBadQrBillClosesTheScreenAndAnUnknownBuyerGetsNoCode() {
        val (badBill, scanner) = fromAQrBill()
        // A bill whose type is not "qr-bill" is rejected: the screen shows the bad-bill toast and
        // finishes as cancelled.
        shadowOf(badBill).receiveResult(scanner, Activity.RESULT_OK, scanned("""{"type":"bill","sum":75,"currency":"RUB","buyer_ident":"anna"}"""))
        assertEquals(str(R.string.cash_withdrawal_screen_msg_bad_qr_bill), latestToast())
        assertTrue(badBill.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(badBill).resultCode)

        val (unknown, scanner2) = fromAQrBill()
        shadowOf(unknown).receiveResult(scanner2, Activity.RESULT_OK, scanned("""{"type":"qr-bill","sum":75,"currency":"RUB","buyer_ident":"nobody"}"""))
        // For an unknown ident the code request itself is refused, yet the ident from the bill
        // stays on the screen.
        awaitToast(str(R.string.sms_session_msg_server_error_template) + " " + str(R.string.api_response_interpreter_user_not_found))
        assertEquals("nobody", unknown.text(R.id.text_buyer_ident))
    }

    /** The result the scanner hands back after reading a QR code with this text. */
    private fun scanned(content: String) = Intent().putExtra(BarcodeScannerActivity.ACTIVITY_RESULT_INTENT_CONTENT, content)
}
