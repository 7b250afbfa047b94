/*
 * Robolectric tests drive buyer registration from the main screen against the stub server. A card
 * registers as soon as continue is pressed, while a phone first goes through an SMS code step.
 * Each test starts from a fresh app with a rouble seller. Helpers open RegisterActivity, fill its
 * form and read which step fragment is current. Because server answers arrive asynchronously, the
 * tests wait with StubServer.idleUntil before checking toasts, the activity result handed back to
 * the main form and the card registration entries in the history.
 */
package com.mitera.kassa.lite.card

import android.app.Activity
import android.widget.CheckBox
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.card.CardFlows.awaitToast
import com.mitera.kassa.lite.card.CardFlows.click
import com.mitera.kassa.lite.card.CardFlows.digits
import com.mitera.kassa.lite.card.CardFlows.giveResult
import com.mitera.kassa.lite.card.CardFlows.history
import com.mitera.kassa.lite.card.CardFlows.latestToast
import com.mitera.kassa.lite.card.CardFlows.mainScreen
import com.mitera.kassa.lite.card.CardFlows.newCard
import com.mitera.kassa.lite.card.CardFlows.newPhone
import com.mitera.kassa.lite.card.CardFlows.opened
import com.mitera.kassa.lite.card.CardFlows.storedHistory
import com.mitera.kassa.lite.card.CardFlows.str
import com.mitera.kassa.lite.text
import com.mitera.kassa.lite.card.CardFlows.type
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.`object`.CardRegisterChrObj
import com.mitera.kassa.lite.dara.main.MainActivity
import com.mitera.kassa.lite.dara.register.RegisterActivity
import com.mitera.kassa.lite.dara.register.confirm.RegisterConfirmFragment
import com.mitera.kassa.lite.dara.register.register.RegisterRegisterFragment
import com.mitera.kassa.lite.verifier.SubjectVerifyResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardRegistrationTest {
    /**
     * Runs before each test, so every test starts with an empty history and
     * `registrations().single()` finds exactly the entry that test made.
     */
    @Before
    fun seller() { CardFlows.freshApp(); CardFlows.rubSeller() }

    @After
    fun forget() = AppState.leave()

    /**
     * Presses the main screen's register button and returns the RegisterActivity that `opened`
     * finds started from it.
     */
    private fun registerScreen(main: MainActivity): RegisterActivity {
        main.click(R.id.btn_register)
        return opened(main, RegisterActivity::class.java)
    }

    /**
     * The fragment now in the container; tests tell the form step (RegisterRegisterFragment) from
     * the code step (RegisterConfirmFragment) by its type.
     */
    private fun RegisterActivity.step() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** Without a phone the phone field is left as it is, at first as the screen fills it (the dial code). */
    private fun RegisterActivity.fill(card: String = "", phone: String? = null, first: String = "", last: String = "", middle: String = "") {
        // The card and name fields are typed even with the empty defaults, so each call clears
        // what an earlier fill left there.
        type(R.id.et_dara_card_id, card)
        phone?.let { type(R.id.et_buyer_phone_number, it) }
        type(R.id.et_buyer_first_name, first)
        type(R.id.et_buyer_second_name, last)
        type(R.id.et_buyer_middle_name, middle)
    }

    /**
     * Used only where the server is expected to send an SMS code; the wait ends once the confirm
     * fragment has replaced the form.
     */
    private fun RegisterActivity.continueToConfirm() {
        click(R.id.btn_continue)
        StubServer.idleUntil { step() is RegisterConfirmFragment }
    }

    private fun registrations() = history().filterIsInstance<CardRegisterChrObj>()

    /**
     * The phone path goes from the SMS step to the finished screen, and its result puts the buyer
     * back into the main form.
     */
    @Test
    fun byPhoneTheSmsCodeConfirmsAndTheBuyerComesBackIntoTheMainForm() {
        val main = mainScreen()
        val register = registerScreen(main)
        val phone = newPhone()
        register.fill(phone = phone, first = "Ivan", last = "Petrov")
        register.continueToConfirm()
        assertTrue(latestToast()!!.startsWith("SMS code sent to"))

        // The stub server's SMS is looked up by the phone's digits with a leading plus, not by the
        // formatted text typed in the field.
        register.type(R.id.et_sms_code, StubServer.server.lastSms("+" + digits(phone)))
        register.click(R.id.btn_finish)
        // Finishing happens after the asynchronous confirm answer, so the test waits for it before
        // reading the toast and result code.
        StubServer.idleUntil { register.isFinishing }
        assertEquals(str(R.string.buyer_register_confirm_msg_success), latestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(register).resultCode)

        // After the result is delivered, the main form switches to sale by phone, and only the
        // digits are compared because the field formats the number.
        giveResult(main, register)
        assertTrue(main.findViewById<CheckBox>(R.id.check_box_sale_by_phone_number).isChecked)
        assertEquals(digits(phone), digits(main.text(R.id.edCartNum)))
        assertEquals(ChronicleObject.State.SUCCESS, registrations().single().state)
    }

    @Test
    fun byCardTheRegistrationCompletesAtOnce() {
        val main = mainScreen()
        // The by-phone box is ticked first, so the test can show that a card result unticks it.
        val byPhone = main.findViewById<CheckBox>(R.id.check_box_sale_by_phone_number).apply { performClick() }
        val register = registerScreen(main)
        val card = newCard()
        register.fill(card = card)
        register.click(R.id.btn_continue)
        // There is no code step here: the card request alone makes the screen finish.
        StubServer.idleUntil { register.isFinishing }

        giveResult(main, register)
        assertFalse(byPhone.isChecked)
        // The main form shows the card in groups of four, for example "4000123412341234" becomes
        // "4000 1234 1234 1234".
        assertEquals(card.chunked(4).joinToString(" "), main.text(R.id.edCartNum))
        assertEquals(ChronicleObject.State.SUCCESS, registrations().single().state)
        // The stored copy of the history must agree with the in-memory one.
        assertEquals(ChronicleObject.State.SUCCESS, storedHistory().filterIsInstance<CardRegisterChrObj>().single().state)
        // the server has the card now: registering it again is refused
        val again = registerScreen(main)
        again.fill(card = card)
        again.click(R.id.btn_continue)
        // The expected toast puts the grouped card in place of %desc% and then adds the server's
        // reason after a space.
        awaitToast(str(R.string.buyer_register_register_msg_server_error_template).replace("%desc%", card.chunked(4).joinToString(" "))
                + " " + str(R.string.api_response_interpreter_card_already_activated))
    }

    /**
     * Every case runs on the same screen in order. Each fill retypes the fields, so one case's bad
     * value does not carry into the next.
     */
    @Test
    fun eachFieldIsCheckedWithItsOwnMessageBeforeAnythingIsSent() {
        val register = registerScreen(mainScreen())
        val cases = listOf(
            Triple({ register.fill(card = "4000 1234 1234") }, R.string.dara_card_check_field_msg_bad_id_length, "short card"),
            Triple({ register.fill(phone = newPhone(), first = "Iv4n") }, R.string.buyer_check_field_msg_bad_first_name, "first name"),
            Triple({ register.fill(phone = newPhone(), last = "Petrov!") }, R.string.buyer_check_field_msg_bad_last_name, "last name"),
            Triple({ register.fill(phone = newPhone(), middle = "S.") }, R.string.buyer_check_field_msg_bad_middle_name, "middle name"),
            // the phone field starts with the country code alone, which is too short
            Triple({ register.fill(phone = "+7 916 12") }, R.string.buyer_check_field_msg_bad_phone_number_length, "short phone"),
        )
        // The label is passed as the assertion message, so a failing case names itself. After each
        // refusal the screen must still be on the form step.
        for ((fill, message, what) in cases) {
            fill()
            register.click(R.id.btn_continue)
            assertEquals(what, str(message), latestToast())
            assertTrue(what, register.step() is RegisterRegisterFragment)
        }
        // No case created a history entry, which shows that the checks ran before any request.
        assertTrue(registrations().isEmpty())

        // the card check asked of a buyer lands in the caller's result, and adding results copies them
        val cardChecked = SubjectVerifyResult()
        // checkField writes its finding into the result it is given instead of returning one; an
        // eight-digit id fails the same length check as the short card typed in the form.
        Buyer().apply { daraCard.id = "4000 1234" }.checkField(Buyer.VERIFY_FIELD_ID_USER_CARD, cardChecked)
        assertEquals(str(R.string.dara_card_check_field_msg_bad_id_length), cardChecked.getFirstFailed().message)
        val empty = SubjectVerifyResult()
        assertFalse((empty + cardChecked).isOk)
        assertTrue(empty.isOk)
    }

    @Test
    fun aWrongCodeIsRefusedAndRecordedUntilTheRightOneCompletes() {
        val register = registerScreen(mainScreen())
        val phone = newPhone()
        register.fill(phone = phone)
        register.continueToConfirm()
        val code = StubServer.server.lastSms("+" + digits(phone))

        // This picks a code that surely differs from the real one: "0000" unless that is the code
        // sent, then "1111".
        register.type(R.id.et_sms_code, if (code == "0000") "1111" else "0000")
        register.click(R.id.btn_finish)
        awaitToast(str(R.string.buyer_register_confirm_msg_server_error_template) + " " + str(R.string.api_response_interpreter_wrong_sms_pin))
        // A refused confirm is recorded as one SERVER_ERROR entry, and its status message is the
        // server's reason alone.
        assertEquals(ChronicleObject.State.SERVER_ERROR, registrations().single().state)
        assertEquals(str(R.string.api_response_interpreter_wrong_sms_pin), registrations().single().buildDisplayStatusMessage())

        // Retrying on the same step updates that entry to SUCCESS; `single()` shows no second
        // entry was made.
        register.type(R.id.et_sms_code, code)
        register.click(R.id.btn_finish)
        StubServer.idleUntil { register.isFinishing }
        assertEquals(ChronicleObject.State.SUCCESS, registrations().single().state)
    }

    @Test
    fun serverRefusalsShowTheirMessagesAndAPendingPhoneGoesOnToTheCode() {
        val register = registerScreen(mainScreen())
        // This builds the expected refusal toast: the template with %desc% replaced by the login,
        // then a space and the reason.
        fun refused(reason: Int, login: String) = str(R.string.buyer_register_register_msg_server_error_template)
            .replace("%desc%", login) + " " + str(reason)

        // The test expects the stub server to refuse this fixed card as already activated.
        register.fill(card = "4000123412341234")
        register.click(R.id.btn_continue)
        awaitToast(refused(R.string.api_response_interpreter_card_already_activated, "4000 1234 1234 1234"))

        register.fill(phone = "+7 916 123 45 67")
        register.click(R.id.btn_continue)
        // Only the end of the toast is checked, and the screen stays on the form step.
        StubServer.idleUntil { latestToast()!!.endsWith(str(R.string.api_response_interpreter_number_already_registered)) }
        assertTrue(register.step() is RegisterRegisterFragment)

        // a phone whose code was sent already: the code step opens anyway
        val phone = newPhone()
        register.fill(phone = phone)
        register.continueToConfirm()
        // Two back presses leave the code step. Continuing again with the same phone gets an
        // "already sent" answer, yet the code step still opens.
        register.click(R.id.btn_back)
        register.click(R.id.btn_back)
        StubServer.idleUntil { register.step() is RegisterRegisterFragment }
        register.fill(phone = phone)
        register.continueToConfirm()
        assertTrue(latestToast()!!.endsWith(str(R.string.api_response_interpreter_sms_already_sent)))
        // Neither the refusals nor the pending codes added a registration entry.
        assertTrue(registrations().isEmpty())
    }
}
