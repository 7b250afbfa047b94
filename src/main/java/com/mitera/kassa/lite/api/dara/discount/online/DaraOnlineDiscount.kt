/*
 * Represents an online discount request. It turns the buyer, price, discount, transaction, item
 * and seller values, which are not declared in this class, into the string map that the request
 * queue sends. getRequestParams sends the price unchanged when its currency tag is in the
 * supported list, and otherwise converts it with Bank first. Parceling writes the superclass
 * fields and then the unregistered-transactions flag. CREATOR reads them back in that same order,
 * so both sides must change together.
 */
package com.mitera.kassa.lite.api.dara.discount.online

import android.os.Parcel
import android.os.Parcelable

import com.mitera.kassa.lite.api.dara.discount.DaraDiscount
import com.mitera.kassa.lite.api.finance.Bank
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.api.server.response.ApiResponse
import com.mitera.kassa.lite.app.gson.GsonConvertibleInterface
import com.mitera.kassa.lite.network.request.queue.RequestData

class DaraOnlineDiscount() : DaraDiscount(),
                             RequestData,
                             GsonConvertibleInterface {
    override val className: String = javaClass.name

    var response: ApiResponse? = ApiResponse()

    /**
     * When true, getRequestParams adds allow_unregistered=1. The flag is also carried through the
     * parcel.
     */
    var enableUnregTransactions = false

    /**
     * The parcel is not read here. CREATOR fills the fields with readFromParcel after constructing
     * the object.
     */
    constructor(parcel: Parcel) : this()

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        super.writeToParcel(parcel, flags)
        // The flag is written as 1 or 0 and read back as a nonzero check. A null parcel writes
        // nothing.
        parcel?.writeInt(if (enableUnregTransactions) 1 else 0)
    }

    /**
     * The match is by tag only. For example, a USD price passes, while any tag missing from
     * API_REQUEST_SUPPORT_CURRENCIES fails.
     */
    private fun isRequestSupport(currency: Currency): Boolean {
        return API_REQUEST_SUPPORT_CURRENCIES.contains(currency.tag)
    }

    override fun getRequestParams(): Map<String, String> {
        val params = mutableMapOf<String, String>()
        params["buyer_ident"] = buyer.getLogin()

        if (enableUnregTransactions) {
            params["allow_unregistered"] = "1"
        }

        val exchange = Bank.getInstance()
        // A EUR price is sent with its own amount and tag. An unsupported currency is converted to
        // Bank.API_BASIC_CURRENCY, and the converted amount and tag are sent instead.
        if (isRequestSupport(price.currency)) {
            params["sum"] = price.amount.toString()
            params["currency"] = price.currency.tag.toString()
        } else {
            val convertCoin = exchange.convert(price, Bank.API_BASIC_CURRENCY)
            params["sum"] = convertCoin.amount.toString()
            params["currency"] = convertCoin.currency.tag.toString()
        }

        params["discount"] = discount.toString()

        params["merchant_transaction_id"] = transactionId.toString()

        // product_id is sent only when itemIdEnabled is set. Otherwise the key is absent from the
        // map.
        if (itemIdEnabled) {
            params["product_id"] = itemId.toString()
        }

        params["merchant_id"] = seller.id
        params["token"] = seller.key

        return params
    }

    class ResponseOk : ApiResponse.Ok() {
        var date: Long = -1

        var balanceState: Double = -1.0

        var transactionId: Long = 0

        var unregisteredCard = false

        val chargedId5: Coin = Coin.NULL
    }

    companion object CREATOR : Parcelable.Creator<DaraOnlineDiscount> {
        override fun createFromParcel(parcel: Parcel): DaraOnlineDiscount {
            val discount = DaraOnlineDiscount(parcel)
            discount.readFromParcel(parcel)
            // The flag is read after the fields that readFromParcel consumes, so in the parcel it
            // sits after them.
            discount.enableUnregTransactions = parcel.readInt() != 0
            return discount
        }

        override fun newArray(size: Int): Array<DaraOnlineDiscount?> {
            return arrayOfNulls(size)
        }

        /**
         * Currencies the API accepts directly;
         * other prices are converted to the basic API currency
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
    }
}
