/*
 * Turns a payment into the parameter map of an online payment request. It adds an SMS code session
 * on top of the inherited payment fields. An instance can be built empty, from a parcel, or by
 * copying the fields of any DaraPayload. Field verification gains one extra id, which is checked
 * against the SMS code.
 */
package com.mitera.kassa.lite.api.dara.payment.online

import android.os.Parcel
import android.os.Parcelable

import com.mitera.kassa.lite.api.dara.DaraPayload
import com.mitera.kassa.lite.api.dara.code.SmsSession
import com.mitera.kassa.lite.api.dara.payment.DaraPayment
import com.mitera.kassa.lite.api.finance.Bank
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.app.gson.GsonConvertibleInterface
import com.mitera.kassa.lite.network.request.queue.RequestData
import com.mitera.kassa.lite.verifier.DataVerifier
import com.mitera.kassa.lite.verifier.SubjectVerifyResult

import java.util.LinkedHashMap

class DaraOnlinePayment : DaraPayment, RequestData, GsonConvertibleInterface {
    /**
     * Holds the runtime class name, so each instance reports the name of its actual class.
     */
    override val className: String = this.javaClass.name

    var smsSession = SmsSession()

    constructor() : super()

    constructor(parcel: Parcel) : this()

    /**
     * Copies the listed payload fields. smsSession starts as a fresh SmsSession and is not taken
     * from the payload.
     */
    constructor(daraPayload: DaraPayload) : super() {
        buyer = daraPayload.buyer
        seller = daraPayload.seller
        transactionId = daraPayload.transactionId
        price = daraPayload.price
        discount = daraPayload.discount
        itemIdEnabled = daraPayload.itemIdEnabled
        itemId = daraPayload.itemId
    }

    override fun getRequestParams(): Map<String, String> {
        // LinkedHashMap keeps the parameters in the order they are inserted.
        val params = LinkedHashMap<String, String>()

        val bank = Bank.getInstance()

        // Unsupported currencies are converted to the API's basic currency
        if (API_REQUEST_SUPPORT_CURRENCIES.contains(price.currency.tag)) {
            params["sum"] = price.amount.toString()
            params["currency"] = price.currency.tag.toString()
        } else {
            val priceConverted = bank.convert(price, Bank.API_BASIC_CURRENCY)

            params["sum"] = priceConverted.amount.toString()
            params["currency"] = priceConverted.currency.tag.toString()
        }

        params["buyer_login"] = buyer.getLogin()
        params["discount"] = discount.toString()
        params["merchant_transaction_id"] = transactionId.toString()
        // product_id is sent whether or not itemIdEnabled is set.
        params["product_id"] = itemId.toString()
        params["pin"] = smsSession.smsCode
        params["partial_pay"] = true.toString()
        params["token"] = seller.key
        params["merchant_id"] = seller.id

        return params
    }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    override fun checkField(fieldId: Int, subjectVerifyResult: SubjectVerifyResult) {
        when (fieldId) {
            // Id 50 is verified against the code field of the SMS session, and every other id goes
            // to the inherited check.
            VERIFY_FIELD_SMS_CODE -> DataVerifier(smsSession, subjectVerifyResult).verify(SmsSession.VERIFY_FIELD_CODE)
            else -> super.checkField(fieldId, subjectVerifyResult)
        }
    }

    override fun getFieldsIds(): IntArray {
        val ids = super.getFieldsIds()
        // copyOf pads the new last slot with 0, and that slot is then set to the SMS id. For
        // example, inherited ids [1, 2] become [1, 2, 50].
        return ids.copyOf(ids.size + 1).apply {
            this[this.size - 1] = VERIFY_FIELD_SMS_CODE
        }
    }

    /**
     * The creator is typed for DaraPayment but returns DaraOnlinePayment, so reading this class
     * from a parcel yields the subclass.
     */
    companion object CREATOR : Parcelable.Creator<DaraPayment> {
        const val VERIFY_FIELD_SMS_CODE = 50

        private val API_REQUEST_SUPPORT_CURRENCIES = arrayOf(Currency.Tag.EUR, Currency.Tag.RUB, Currency.Tag.USD,
                Currency.Tag.UAH, Currency.Tag.BYN, Currency.Tag.KZT, Currency.Tag.MDL, Currency.Tag.CNY,
                Currency.Tag.KGS, Currency.Tag.PLN)

        override fun createFromParcel(parcel: Parcel): DaraOnlinePayment {
            return DaraOnlinePayment(parcel).apply { readFromParcel(parcel) }
        }

        @Suppress("UNCHECKED_CAST")
        override fun newArray(size: Int): Array<DaraPayment?> {
            // The cast works because JVM object arrays are covariant. At runtime the array still
            // accepts only DaraOnlinePayment elements.
            return arrayOfNulls<DaraOnlinePayment>(size) as Array<DaraPayment?>
        }
    }
}
