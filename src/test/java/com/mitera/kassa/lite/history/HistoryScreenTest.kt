/*
 * Checks the sale history screen end to end. Entries are written into Chronicler directly, or by
 * sending discount sales to StubServer. The screen is then opened from the main screen's History
 * button through HistoryFixture, and its laid-out rows are inspected. Results handed back by the
 * history screen are delivered to MainActivity with receiveResult, once after a round trip through
 * a Parcel. Further tests cover long-click removal surviving a chronicler reload, resending an
 * offline sale with the refresh button, and the version icon.
 */
package com.mitera.kassa.lite.history

import android.content.Intent
import android.os.Parcel
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.api.dara.cash.withdrawal.DaraCashWithdrawalPayload
import com.mitera.kassa.lite.api.dara.payment.online.DaraOnlinePayment
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject.State
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.dara.history.chronicler.`object`.CardRegisterChrObj
import com.mitera.kassa.lite.dara.history.chronicler.`object`.CashWithdrawalChrObj
import com.mitera.kassa.lite.dara.history.chronicler.`object`.OnlineDiscountChrObj
import com.mitera.kassa.lite.dara.history.chronicler.`object`.OnlinePaymentM2ChrObj
import com.mitera.kassa.lite.dara.history.screen.ChronicleHistoryActivity
import com.mitera.kassa.lite.history.HistoryFixture.app
import com.mitera.kassa.lite.text
import com.mitera.kassa.lite.network.request.HttpRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    /**
     * This is the address of the port StubServer actually listens on. It is used to point the app
     * back at the server after a deliberately offline send.
     */
    private val endpoint get() = "http://127.0.0.1:${StubServer.server.port()}"

    @Before
    fun setUp() {
        HistoryFixture.forgetSingletons()
    }

    @After
    fun tearDown() {
        AppState.leave()
    }

    @Test
    fun historyButtonShowsEveryKindOfEntryWithItsStateColourAndInfo() {
        val seller = HistoryFixture.eurSeller()
        val chronicler = Chronicler.getInstance(app)
        // The registration, withdrawal and payment entries are added straight to Chronicler with a
        // chosen state, so no request is sent for them.
        val boris = Buyer().apply { daraCard.id = "4000567856785678"; phone = "+996555123456"; firstName = "Boris" }
        chronicler.addOrUpdate(CardRegisterChrObj(boris), State.IN_PROGRESS)
        val cash = DaraCashWithdrawalPayload().apply { this.seller = seller; buyer = Buyer().apply { daraCard.id = "4000999988887777" }; price = Coin(5.0, seller.currency) }
        chronicler.addOrUpdate(CashWithdrawalChrObj(HttpRequest(cash, cash.transactionId)), State.CONNECTION_ERROR)
        val payment = DaraOnlinePayment().apply { this.seller = seller; buyer = Buyer().apply { daraCard.id = "4000123412341234" }; price = Coin(20.0, seller.currency); discount = 5 }
        chronicler.addOrUpdate(OnlinePaymentM2ChrObj(payment).apply { probPayedByDara = Coin(15.0, seller.currency); probLeftToPay = Coin(5.0, seller.currency) }, State.SUCCESS)
        val sale = HistoryFixture.discountPayload(seller, "4000123412341234", 100.0, 10)
        assertEquals("ok", HistoryFixture.sendSale(sale))
        // The second sale reuses the first sale's transaction id, so the server refuses it. Its
        // outcome is not checked here, but its history entry becomes the newest row, with the
        // server-error state and message.
        val duplicate = HistoryFixture.discountPayload(seller, "4000999988887777", 30.0, 3).apply { transactionId = sale.transactionId }
        HistoryFixture.sendSale(duplicate)

        val history = HistoryFixture.openHistoryFromMain().history
        val rows = HistoryFixture.rows(history)

        // newest first: the refused sale, the sale, the payment, the withdrawal, the registration
        assertEquals(listOf("Transaction id is not unique.", "Discount done", "Partly paid: 15.0 / 5.0 EUR"),
                     rows.take(3).map { it.text(R.id.text_sale_state) })
        // rows[1] is the accepted sale. Its card number is shown in groups of four and its
        // discount as a percentage.
        assertEquals("4000 1234 1234 1234", rows[1].text(R.id.text_buyer_login))
        assertEquals("10%", rows[1].text(R.id.text_discount))
        assertEquals("Withdrawal: no connection", rows[3].text(R.id.text_status))
        assertEquals("Registering", rows[4].text(R.id.text_status))
        assertEquals("Boris", rows[4].text(R.id.text_buyer_name))

        val colours = mapOf(
            State.SERVER_ERROR to R.color.dara_online_discount_chronicle_item_server_error_border_color,
            State.SUCCESS to R.color.dara_online_discount_chronicle_item_success_border_color,
            State.CONNECTION_ERROR to R.color.dara_online_discount_chronicle_item_connection_error_border_color,
            State.IN_PROGRESS to R.color.dara_online_discount_chronicle_item_in_progress_border_color)
        val descriptions = mapOf(
            State.SERVER_ERROR to R.string.history_item_status_server_error_description,
            State.SUCCESS to R.string.history_item_status_success_description,
            State.CONNECTION_ERROR to R.string.history_item_status_connection_error_description,
            State.IN_PROGRESS to R.string.history_item_status_in_progress_description)
        // These states follow the row order, newest first. For example, rows[2] is the payment,
        // which was stored as SUCCESS.
        val states = listOf(State.SERVER_ERROR, State.SUCCESS, State.SUCCESS, State.CONNECTION_ERROR, State.IN_PROGRESS)
        // Each row is paired with its expected state. Its border colour must be that state's
        // colour, and its info button must open a dialog with that state's description.
        rows.zip(states).forEach { (row, state) ->
            val border = row.findViewById<View>(R.id.data_container_border).background as ColorDrawable
            assertEquals(ContextCompat.getColor(app, colours[state]!!), border.color)
            row.findViewById<View>(R.id.button_info).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(app.getString(descriptions[state]!!), dialog.findViewById<TextView>(android.R.id.message).text.toString())
            // Dismissing the dialog keeps dialogs from piling up before the next row's info button
            // is clicked.
            dialog.dismiss()
        }
    }

    @Test
    fun aClickedSaleIsHandedBackAndFillsTheMainForm() {
        val seller = HistoryFixture.eurSeller()
        assertEquals("ok", HistoryFixture.sendSale(HistoryFixture.discountPayload(seller, "4000123412341234", 42.0, 7)))
        val opened = HistoryFixture.openHistoryFromMain()

        // The click goes on the data container, whose listener hands the sale back and finishes
        // the history screen.
        HistoryFixture.rows(opened.history)[0].findViewById<View>(R.id.data_container).performClick()

        assertTrue(opened.history.isFinishing)
        // The result crosses a Parcel on its way back, as between a phone's activities.
        val parcel = Parcel.obtain().apply { shadowOf(opened.history).resultIntent.writeToParcel(this, 0); setDataPosition(0) }
        val main = opened.main
        // the last sale was by phone; the card sale handed back switches the form back to cards
        val byPhone = main.findViewById<CheckBox>(R.id.check_box_sale_by_phone_number).apply { isChecked = true }
        // opened.request is the intent the main screen started for a result, so the result is
        // matched to that pending request.
        shadowOf(main).receiveResult(opened.request, shadowOf(opened.history).resultCode, Intent.CREATOR.createFromParcel(parcel))
        assertFalse(byPhone.isChecked)
        assertEquals("4000 1234 1234 1234", main.findViewById<EditText>(R.id.edCartNum).text.toString())
        assertEquals("42.0", main.findViewById<EditText>(R.id.edSumma).text.toString())
        assertEquals("7", main.findViewById<EditText>(R.id.edit_text_discount_percent).text.toString())
    }

    @Test
    fun aLongClickOffersToRemoveTheSaleForGoodOrToHandItBack() {
        val seller = HistoryFixture.eurSeller()
        assertEquals("ok", HistoryFixture.sendSale(HistoryFixture.discountPayload(seller, "4000123412341234", 42.0, 7)))
        assertEquals("ok", HistoryFixture.sendSale(HistoryFixture.discountPayload(seller, "4000999988887777", 30.0, 3)))
        val opened = HistoryFixture.openHistoryFromMain()
        fun chooseOnNewestRow(option: Int) {
            // performLongClick returns true only when a listener consumed the long press, which is
            // what opens the options dialog.
            assertTrue(HistoryFixture.rows(opened.history)[0].findViewById<View>(R.id.data_container).performLongClick())
            val options = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals(listOf("Изменить и повторить", "Удалить из списка"), options.items.map { it.toString() })
            options.clickOnItem(option)
        }

        // Option 1 removes the newest sale, the 30.0 one. Only the 42.0 sale's row remains.
        chooseOnNewestRow(1)
        assertEquals(listOf("4000 1234 1234 1234"), HistoryFixture.rows(opened.history).map { it.text(R.id.text_buyer_login) })
        AppState.forget(Chronicler::class.java, "chronicler")   // the app started again
        // The history is read again after the Chronicler singleton was dropped. This shows the
        // removal was stored, not just taken off the list.
        assertEquals(listOf(42.0), HistoryFixture.history().map { (it as OnlineDiscountChrObj).httpRequest.data.price.amount })

        // Option 0 hands the remaining sale back and finishes the history screen, just like a
        // plain click.
        chooseOnNewestRow(0)
        assertTrue(opened.history.isFinishing)
        shadowOf(opened.main).receiveResult(opened.request, shadowOf(opened.history).resultCode, shadowOf(opened.history).resultIntent)
        assertEquals("4000 1234 1234 1234", opened.main.text(R.id.edCartNum))
        assertEquals("42.0", opened.main.text(R.id.edSumma))
    }

    @Test
    fun refreshResendsTheStoredOfflineSaleAndTellsHowMany() {
        val seller = HistoryFixture.eurSeller()
        System.setProperty("kassa.endpoint", "http://127.0.0.1:1")   // nothing listens there
        val offline = HistoryFixture.discountPayload(seller, "4000123412341234", 12.0, 5)
        // With no connection, the send ends in the no-connection error. The sale is still stored,
        // with CONNECTION_ERROR as its state.
        assertEquals("error: " + app.getString(R.string.online_discount_msg_server_error_no_connection),
                     HistoryFixture.sendSale(offline))
        // The endpoint is set back to the stub server before the screen opens, so the refresh
        // below can reach it.
        System.setProperty("kassa.endpoint", endpoint)

        val history = HistoryFixture.openHistoryFromMain().history
        assertEquals(State.CONNECTION_ERROR, HistoryFixture.history().single().state)

        history.findViewById<ImageView>(R.id.btn_refresh).performClick()
        assertEquals("Resending 1 stored request(s).", ShadowToast.getTextOfLatestToast())
        // The resend is asynchronous. The looper runs until the stored entry turns SUCCESS, and
        // then the row shows the success text.
        StubServer.idleUntil { HistoryFixture.history().single().state == State.SUCCESS }
        assertEquals("Discount done", HistoryFixture.rows(history).single().text(R.id.text_sale_state))

        // After the successful resend, nothing is left to resend, so the second refresh shows the
        // other toast.
        history.findViewById<ImageView>(R.id.btn_refresh).performClick()
        assertEquals("No stored requests to resend.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun versionIconTellsOfTheNewerVersionAndOpensTheStore() {
        HistoryFixture.eurSeller()
        val history = HistoryFixture.openHistoryFromMain().history
        val icon = history.findViewById<ImageView>(R.id.app_version_status_button)
        // The version check answers asynchronously. The looper runs until the icon's drawable was
        // created from the out-of-date resource.
        StubServer.idleUntil { shadowOf(icon.drawable).createdFromResId == R.drawable.app_version_out_of_date }

        icon.performClick()
        // A click on the icon opens the store page for this app's package id.
        assertEquals("market://details?id=com.mitera.kassa.lite", shadowOf(history).nextStartedActivity.data.toString())
    }
}
