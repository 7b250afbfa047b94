/*
 * Holds the data for one cash withdrawal and turns it into the form parameters of the request: the
 * price, buyer and seller come from DaraPayload, and the SMS session holds the code that confirms
 * the operation. The price and the buyer login can be filled from a scanned QR code that carries a
 * JSON object. checkField validates each id listed by getFieldsIds. getRequestParams then builds
 * the ordered parameter map, converting the price first when the API does not accept its currency.
 * CREATOR rebuilds an instance from a Parcel by creating an empty payload and then calling
 * readFromParcel on it.
 */
package com.mitera.kassa.lite.api.dara.cash.withdrawal

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.vision.barcode.Barcode
import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.api.dara.DaraPayload
import com.mitera.kassa.lite.api.dara.code.SmsSession
import com.mitera.kassa.lite.api.finance.Bank
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.app.gson.GsonConvertibleInterface
import com.mitera.kassa.lite.barcode.scanner.BarcodeScannable
import com.mitera.kassa.lite.network.request.queue.RequestData
import com.mitera.kassa.lite.verifier.DataVerifier
import com.mitera.kassa.lite.verifier.SubjectVerifyResult

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Объект данного класса содержит данные о покупателе, продавце, стоимостии товара и
 * коде подтвержении платежа, отправленного покупателю в СМС.
 */
class DaraCashWithdrawalPayload :
    DaraPayload,
    RequestData,
    GsonConvertibleInterface,
    BarcodeScannable {

    override val className = javaClass.name

    /**
     * True once a price is set and the buyer has a login of some type; it checks neither the
     * seller nor the SMS code, which only checkField covers.
     */
    val isFilled: Boolean
        get() {
            return (!price.isNull()
                    && buyer.getLoginType() != Buyer.LoginType.NONE)
        }

    /**
     * Код для подтвержедения данной операции покупателем,
     * полученный им в виде СМС уведомления
     */
    var smsSession = SmsSession()

    constructor() : super()

    /**
     * The parcel is not read here. CREATOR fills the fields afterwards through readFromParcel.
     */
    constructor(parcel: Parcel) : this()

    /**
     * Перечень ID полей для верификации
     */
    override fun getFieldsIds(): IntArray =
        intArrayOf(VERIFY_FIELD_BUYER, VERIFY_FIELD_SELLER, VERIFY_FIELD_PRICE, VERIFY_FIELD_SMS_CODE)

    /**
     * Each id adds errors to subjectVerifyResult instead of throwing, and an id outside the four
     * constants does nothing. The seller and buyer checks are handed to DataVerifier with those
     * classes' own field ids.
     */
    override fun checkField(fieldId: Int, subjectVerifyResult: SubjectVerifyResult) {
        when(fieldId) {
            VERIFY_FIELD_SELLER -> {
                DataVerifier(seller, subjectVerifyResult).verify(Seller.VERIFY_FIELD_ID, Seller.VERIFY_FIELD_KEY, Seller.VERIFY_FIELD_CURRENCY)
            }
            VERIFY_FIELD_BUYER -> {
                DataVerifier(buyer, subjectVerifyResult).verify(Buyer.VERIFY_FIELD_ID_USER_LOGIN)
            }
            VERIFY_FIELD_PRICE -> {
                // A zero or negative amount fails just like a null price, so a scanned sum of 0.0
                // is reported with VERIFY_FAILED_EMPTY_PRICE.
                if (price.isNull() || price.amount <= 0) {
                    subjectVerifyResult.regError(fieldId, "Не указана сумма", VERIFY_FAILED_EMPTY_PRICE)
                }
            }
            VERIFY_FIELD_SMS_CODE -> {
                DataVerifier(smsSession, subjectVerifyResult).verify(SmsSession.VERIFY_FIELD_CODE)
            }
        }
    }

    /**
     * Возвращает перечень пар - название-значение, в виде
     * LinkedHashMap для последующей отправки в HTTP-запросе
     */
    override fun getRequestParams(): Map<String, String> {
        // LinkedHashMap keeps the order in which the keys are put below, so the parameters come
        // out as buyer_ident, sum, currency, pin, token, merchant_id.
        val pairs = LinkedHashMap<String, String>()
        pairs["buyer_ident"] = buyer.getLogin()
        val bank = Bank.getInstance()
        // A currency in API_REQUEST_SUPPORT_CURRENCIES is sent unchanged, so a price in RUB gives
        // its own amount and the RUB tag. Any other currency first goes through bank.convert to
        // Bank.API_BASIC_CURRENCY, and the converted amount and its tag are sent instead.
        if (isRequestSupport(price.currency)) {
            pairs["sum"] = price.amount.toString()
            pairs["currency"] = price.currency.tag.toString()
        } else {
            val convertedPrice = bank.convert(price, Bank.API_BASIC_CURRENCY)
            pairs["sum"] = convertedPrice.amount.toString()
            pairs["currency"] = convertedPrice.currency.tag.toString()
        }
        // The pin is whatever smsCode holds when this is called, so the SMS code has to be entered
        // before the parameters are built.
        pairs["pin"] = smsSession.smsCode
        pairs["token"] = seller.key
        pairs["merchant_id"] = seller.id
        return pairs
    }

    /**
     * Linear search over the ten-entry tag array; the if/else simply returns the result of
     * contains.
     */
    private fun isRequestSupport(currency: Currency): Boolean {
        return if (API_REQUEST_SUPPORT_CURRENCIES.contains(currency.tag)) {
            true
        } else {
            false
        }
    }

    override fun getBarcodeFormats(): IntArray {
        return intArrayOf(Barcode.QR_CODE)
    }

    /**
     * Expects a JSON object with type, sum, currency and buyer_ident. Text that is not JSON, or
     * any missing key, throws JSONException, which is logged and turned into false.
     */
    override fun fillByBarcodeData(scannedData: String): Boolean {
        try {
            val obj = JSONObject(scannedData)

            val billType = obj.getString("type")
            if ((billType != "qr-bill")) {
                LOGGER.warn("Incorrect QR code type: $billType")
                return false
            }

            // price is replaced only once the amount and buyer_ident are read and the amount is
            // valid, so a rejected code keeps the previous price.
            val scannedPrice = Coin(obj.getDouble("sum"), Currency(obj.getString("currency")))
            if (scannedPrice.isNull()) {
                LOGGER.warn("Incorrect sum/currency:\n$scannedData")
                return false
            }
            val buyerIdent = obj.getString("buyer_ident")
            price = scannedPrice
            // When the ident gives no login type, only a warning is logged; the new price stays
            // set and the method still returns true.
            if ((buyer.addLogin(buyerIdent) === Buyer.LoginType.NONE)) {
                LOGGER.warn("buyer_ident is empty or incorrect: $buyerIdent")
            }
            return true

        } catch (e: JSONException) {
            LOGGER.error("Cannot decode cash withdrawal payload from QR:\n$scannedData", e)
            return false
        }
    }

    override fun toBarcodeData(): String {
        return ""
    }

    companion object {
        /*
         * Лист списка валют, поддерживаемых API-методом v2/cash
         */
        private val API_REQUEST_SUPPORT_CURRENCIES = arrayOf(
            Currency.Tag.EUR,
            Currency.Tag.RUB,
            Currency.Tag.USD,
            Currency.Tag.UAH,
            Currency.Tag.BYN,
            Currency.Tag.KZT,
            Currency.Tag.MDL,
            Currency.Tag.CNY,
            Currency.Tag.KGS,
            Currency.Tag.PLN
        )

        private val LOGGER: Logger = LoggerFactory.getLogger(DaraCashWithdrawalPayload::class.java)

        const val VERIFY_FIELD_BUYER = 1
        const val VERIFY_FIELD_SELLER = 2
        const val VERIFY_FIELD_PRICE = 3
        const val VERIFY_FIELD_SMS_CODE = 4

        /**
         * Error code passed to regError by the price check; it has the same value as
         * VERIFY_FIELD_SELLER, but it is used as an error code, not as a field id.
         */
        const val VERIFY_FAILED_EMPTY_PRICE = 2

        /**
         * The Parcel constructor reads nothing, so readFromParcel must follow it here; without
         * that call the payload would keep its default fields.
         */
        @JvmField val CREATOR: Parcelable.Creator<DaraCashWithdrawalPayload> = object : Parcelable.Creator<DaraCashWithdrawalPayload> {
            override fun createFromParcel(parcel: Parcel): DaraCashWithdrawalPayload {
                val payload = DaraCashWithdrawalPayload(parcel)
                payload.readFromParcel(parcel)
                return payload
            }

            override fun newArray(size: Int): Array<DaraCashWithdrawalPayload?> {
                return arrayOfNulls(size)
            }
        }
    }
}
