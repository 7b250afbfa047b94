/*
 * Robolectric tests drive the sale form of MainActivity from input to result. Each test saves a
 * seller through SaleKit, opens the screen, fills the fields and clicks send. It then reads or
 * confirms the confirmation dialog and, for online sales, lets StubServer run until a toast
 * appears. Assertions then check the toast text, the sales StubServer holds for seller "1001", the
 * form fields, the saved preferences and the newest history entry. The order is send, then
 * confirmSale, then idleUntil, because the toast only comes once the server has answered.
 */
package com.mitera.kassa.lite.sale

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Parcel
import android.telephony.TelephonyManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.api.dara.discount.qr.DaraQRDiscount
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.app.encryption.Encryptor
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.main.MainActivity
import com.mitera.kassa.lite.sale.SaleKit.app
import com.mitera.kassa.lite.sale.SaleKit.confirmSale
import com.mitera.kassa.lite.sale.SaleKit.dialog
import com.mitera.kassa.lite.sale.SaleKit.fill
import com.mitera.kassa.lite.sale.SaleKit.newestHistory
import com.mitera.kassa.lite.sale.SaleKit.openMain
import com.mitera.kassa.lite.sale.SaleKit.prefs
import com.mitera.kassa.lite.sale.SaleKit.queue
import com.mitera.kassa.lite.sale.SaleKit.saveSeller
import com.mitera.kassa.lite.sale.SaleKit.serverSales
import com.mitera.kassa.lite.sale.SaleKit.str
import com.mitera.kassa.lite.text
import com.mitera.kassa.lite.sale.SaleKit.toast
import com.mitera.kassa.lite.sale.SaleKit.type
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SaleTest {
    /**
     * Every test starts from SaleKit.clean() and ends with AppState.leave(), so no seller,
     * preference, history entry or queued sale carries over from one test to the next.
     */
    @Before fun before() = SaleKit.clean()
    @After fun after() = AppState.leave()

    /**
     * The seller is always "1001" in RUB; a test passes another key, such as "revokedKey", to get
     * a sale the server refuses.
     */
    private fun rubShop(key: String = "rubShopKey1001"): MainActivity {
        saveSeller("1001", key, Currency.Tag.RUB)
        return openMain().get()
    }

    private fun MainActivity.send() = findViewById<View>(R.id.btn_send_data).performClick()

    /**
     * Waits until the latest toast starts with prefix, for example "Discount done" or "Discount
     * failed", so the assertions that follow see the finished sale.
     */
    private fun MainActivity.sendAndAwait(prefix: String) {
        send()
        confirmSale()
        StubServer.idleUntil { toast()!!.startsWith(prefix) }
    }

    @Test
    fun aConfirmedCardSaleIsSentRecordedAndClearsTheFormButTheDiscount() {
        val main = rubShop()
        // The arguments are the buyer login, the price and the discount percent, as the checks on
        // edCartNum, edSumma and edit_text_discount_percent show; a card login is shown in groups
        // of four digits.
        main.fill("4000123412341234", "100", "10")
        assertEquals("4000 1234 1234 1234", main.text(R.id.edCartNum))

        main.send()
        val confirm = main.dialog("fragment_sale_confirm")!!.dialog
        assertEquals(str(R.string.sale_confirm_dialog_online_sale_title), confirm.findViewById<TextView>(R.id.text_dialog_title).text.toString())
        assertEquals("100.0 RUB", confirm.findViewById<TextView>(R.id.priceTextView).text.toString())
        assertEquals("10%", confirm.findViewById<TextView>(R.id.text_discount_percent).text.toString())
        main.confirmSale()
        StubServer.idleUntil { toast()!!.startsWith("Discount done") }

        // The toast masks the card to "****-1234" and writes the price as "100,0", while the
        // dialog shows "100.0 RUB".
        assertEquals(str(R.string.main_screen_msg_discount_success, "****-1234, 100,0 RUB"), toast())
        assertTrue(serverSales("1001").values.any { it.startsWith("discount 4000123412341234 100.0 RUB discount 10%") })
        // After the sale, the login and price fields are cleared, but the discount stays in its
        // field and is also saved under "saved_discount".
        assertEquals("", main.text(R.id.edCartNum))
        assertEquals("", main.text(R.id.edSumma))
        assertEquals("10", main.text(R.id.edit_text_discount_percent))
        assertEquals("10", prefs().getString("saved_discount", ""))
        assertEquals(ChronicleObject.State.SUCCESS, newestHistory().state)
        assertEquals(str(R.string.history_screen_discount_item_status_text_success), newestHistory().buildDisplayStatusMessage())
    }

    @Test
    fun theConfirmDialogKeepsTheSaleWhenTheSystemRestoresTheScreen() {
        saveSeller("1001", "rubShopKey1001", Currency.Tag.RUB)
        val controller = openMain()
        controller.get().fill("4000123412341234", "100", "10")
        controller.get().send()
        assertNotNull(controller.get().dialog("fragment_sale_confirm"))

        // As the system keeps a stopped screen's state: written to a Parcel and read back.
        val state = Bundle().also { controller.pause().stop().saveInstanceState(it) }
        // setDataPosition(0) rewinds the Parcel so that readBundle starts at the beginning; the
        // dialog's state must survive real parcelling, not just an in-memory Bundle.
        val parcel = Parcel.obtain().apply { state.writeToParcel(this, 0); setDataPosition(0) }
        // A fresh activity built from the restored Bundle must show the same confirmation dialog
        // with the same price and discount.
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(parcel.readBundle(javaClass.classLoader)).get()

        val confirm = restored.dialog("fragment_sale_confirm")!!.dialog
        assertEquals("100.0 RUB", confirm.findViewById<TextView>(R.id.priceTextView).text.toString())
        assertEquals("10%", confirm.findViewById<TextView>(R.id.text_discount_percent).text.toString())
    }

    @Test
    fun aPhoneSaleTakesTheDialCodeAndAnUnregisteredBuyerIsToldApart() {
        // A SIM country of "ru" makes the phone field start with "+7 ", and that dial code is
        // joined to the typed number: 9991234567 becomes +79991234567.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimCountryIso("ru")
        val main = rubShop()
        main.findViewById<CheckBox>(R.id.check_box_sale_by_phone_number).performClick()
        assertEquals("+7 ", main.text(R.id.edCartNum))
        main.fill("9991234567", "50", "5")

        main.sendAndAwait("Discount done")

        // Formatting the string resource with "" leaves only its fixed text, so the toast is
        // compared by prefix.
        assertTrue(toast()!!.startsWith(str(R.string.main_screen_msg_discount_success_not_active_user, "")))
        assertTrue(serverSales("1001").values.any { it.startsWith("discount +79991234567 50.0 RUB discount 5% (unregistered)") })
        assertEquals(str(R.string.history_screen_discount_item_status_text_success_unregistered), newestHistory().buildDisplayStatusMessage())
        // After a phone sale, the login field goes back to the dial code rather than to empty.
        assertEquals("+7 ", main.text(R.id.edCartNum))
    }

    @Test
    fun aSaleTheServerRefusesShowsItsReasonAndIsNotQueued() {
        val main = rubShop(key = "revokedKey")
        main.fill("4000123412341234", "100", "10")

        main.sendAndAwait("Discount failed")

        val reason = str(R.string.api_response_interpreter_auth_failed)
        // A refusal toast is the failure message and the server's reason, joined by one space; the
        // same reason becomes the history status.
        assertEquals(str(R.string.main_screen_msg_discount_failed, "****-1234, 100,0 RUB") + " " + reason, toast())
        assertEquals(ChronicleObject.State.SERVER_ERROR, newestHistory().state)
        assertEquals(reason, newestHistory().buildDisplayStatusMessage())
        // A sale the server refused is not put in the queue for a later retry.
        assertTrue(queue().isEmpty())
    }

    @Test
    fun sendChecksEveryFieldFirstAndTheAskedItemIdTravelsWithTheSale() {
        prefs().saveBoolean("ask_item_id", true)
        val main = rubShop()
        val login = main.findViewById<EditText>(R.id.edCartNum)
        fun rejected(message: Int) {
            main.send()
            assertEquals(str(message), toast())
            assertNull(main.dialog("fragment_sale_confirm"))
        }

        rejected(R.string.buyer_check_field_msg_bad_login)
        login.type("40001234")
        // Eight digits are too short for a card; the next type call adds eight more to make
        // sixteen.
        rejected(R.string.dara_card_check_field_msg_bad_id_length)
        login.type("12341234")
        rejected(R.string.dara_payload_check_field_msg_empty_price)
        main.findViewById<EditText>(R.id.edSumma).setText("100")
        rejected(R.string.dara_payload_check_field_msg_empty_discount)
        main.findViewById<EditText>(R.id.edit_text_discount_percent).setText("10")
        rejected(R.string.dara_payload_check_field_msg_empty_item_id)
        main.findViewById<CheckBox>(R.id.check_box_sale_by_phone_number).performClick()
        login.setText("+1 555")
        rejected(R.string.buyer_check_field_msg_bad_phone_number_length)
        main.findViewById<CheckBox>(R.id.check_box_sale_by_phone_number).performClick()
        login.setText("")
        login.type("4000123412341234")

        // an item id as long as a 13-digit barcode
        main.findViewById<EditText>(R.id.edIdTovar).setText("4600000000077")
        main.send()
        assertEquals("4600000000077", main.dialog("fragment_sale_confirm")!!.dialog.findViewById<TextView>(R.id.itemIdTextView).text.toString())
        main.confirmSale()
        StubServer.idleUntil { toast()!!.startsWith("Discount done") }
        assertEquals(4600000000077L, prefs().getLong("item_id", -1))
        assertEquals("4600000000077", main.text(R.id.edIdTovar))
    }

    @Test
    fun theQrBillShowsTheEncryptedSaleAsACode() {
        val main = rubShop()
        main.fill("4000123412341234", "57.35", "10")

        // The QR bill goes through the same confirmation dialog under its own title, but it
        // reaches no server, so its toast appears without waiting.
        main.findViewById<View>(R.id.btn_create_qr_bill).performClick()
        val confirm = main.dialog("fragment_sale_confirm")!!.dialog
        assertEquals(str(R.string.sale_confirm_dialog_qr_bill_sale_title), confirm.findViewById<TextView>(R.id.text_dialog_title).text.toString())
        main.confirmSale()

        assertEquals(str(R.string.main_screen_msg_qr_discount_desc, "****-1234, 57,35 RUB"), toast())
        val image = main.dialog("fragment_qr_viewer")!!.dialog.findViewById<ImageView>(R.id.image_qr)
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // PURE_BARCODE fits here because the bitmap holds only the drawn code.
        val scanned = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
        val sale = JSONObject(Encryptor.decrypt("PLACEHOLDER_KEY_", scanned))
        assertEquals("4000123412341234", sale.getString("buyer_login"))
        assertEquals(10, sale.getInt("discount"))
        // A delta of 0.0 requires 57.35 to come back exactly.
        assertEquals(57.35, sale.getDouble("price"), 0.0)
        assertEquals("RUB", sale.getString("currency"))
        assertEquals("", main.text(R.id.edCartNum))

        // the amount is labelled with its own currency, not the seller's
        val usdBill = DaraQRDiscount().apply { seller = Seller().readSettings(app); price = Coin(12.5, Currency(Currency.Tag.USD)); discount = 5 }
        assertEquals("USD", JSONObject(Encryptor.decrypt("PLACEHOLDER_KEY_", usdBill.toBarcodeData())).getString("currency"))
    }
}
