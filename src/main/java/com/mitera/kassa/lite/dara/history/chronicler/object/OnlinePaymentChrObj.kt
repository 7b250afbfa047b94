/*
 * Turns one recorded online payment request into a history entry and adds a charged amount that
 * the entry holds as mutable state. That charged amount is converted into the price currency
 * through the shared Bank instance. The converted amount decides whether the price was covered in
 * full and builds the paid/remaining text for the success status. The status, together with buyer,
 * seller, price, item and discount fields from the request, is shown in a list row and exported as
 * an Excel row.
 */
package com.mitera.kassa.lite.dara.history.chronicler.`object`

import android.support.v7.widget.RecyclerView

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.dara.payment.online.DaraOnlinePayment
import com.mitera.kassa.lite.api.finance.Bank
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.dara.DiscountCalculator
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.screen.view.recycle.view.holder.DaraOnlinePaymentRecycleViewHolder
import com.mitera.kassa.lite.network.request.HttpRequest

import kotlin.math.roundToInt

@Deprecated("User OnlinePaymentM2ChrObj instead")
class OnlinePaymentChrObj(
    private val httpRequest: HttpRequest<DaraOnlinePayment>
) : ChronicleObject(Type.ONLINE_PAYMENT) {

    /**
     * Read each time the success status is built, so a later change appears on the next rebuild.
     */
    var chargedResult: Coin = Coin.NULL

    override fun getBuyerDisplayLogin() = httpRequest.data.buyer.getDisplayLogin()
    override fun getBuyerLoginType() = httpRequest.data.buyer.getLoginType()

    private fun getDisplayPaymentValue(): String {
        // Example: a price of 100 and a charge converting to 40 leave 60, shown as the paid
        // amount, a slash, then the remaining amount.
        val myPaid = Bank.getInstance().convert(chargedResult, httpRequest.data.price.currency)
        val left = Coin(
            httpRequest.data.price.amount - myPaid.amount,
            httpRequest.data.seller.currency
        )
        return "${myPaid.roundAmount()} / ${left.displayCoin()}"
    }

    override fun getExcelRowData(colCount: Int, index: Int): Array<Any?> {
        val result = arrayOfNulls<Any>(colCount)
        result[0] = index
        result[1] = type.toString()
        result[2] = httpRequest.data.seller.id
        result[3] = httpRequest.data.buyer.getDisplayLogin()
        result[4] = if (httpRequest.data.itemIdEnabled) httpRequest.data.itemId.toString() else "-"
        result[5] = httpRequest.data.price.roundAmount()
        result[6] = httpRequest.data.seller.currency.tag.toString()
        result[7] = httpRequest.data.discount
        // Two-decimal rounding of the calculator result, e.g. 7.126 becomes 713 after scaling and
        // 7.13 after dividing back.
        result[8] = (DiscountCalculator.calc(
            httpRequest.data.price.amount,
            httpRequest.data.discount
        ) * 100).roundToInt() / 100f
        result[9] = buildDisplayDate()
        result[10] =
            buildDisplayStatusMessage().replace("\n", " ")
        return result
    }

    private fun isFullPayed() =
        Bank.getInstance().convert(chargedResult, httpRequest.data.price.currency).amount >= httpRequest.data.price.amount

    override fun buildDisplayStatusMessage() = when (state) {
        State.SUCCESS -> if (isFullPayed()) {
            App.getRes().getString(
                R.string.history_screen_payment_item_text_success_full_paid,
                httpRequest.data.price.displayCoin()
            )
        } else {
            App.getRes().getString(
                R.string.history_screen_payment_item_text_success_partially_paid,
                getDisplayPaymentValue()
            )
        }
        else -> super.buildDisplayStatusMessage()
    }

    override fun fillRecyclerViewHolder(holder: RecyclerView.ViewHolder) {
        // Throws if any holder other than the payment holder is bound here.
        holder as DaraOnlinePaymentRecycleViewHolder
        with(holder) {
            this.dateText.text = buildDisplayDate()
            this.priceText.text = httpRequest.data.price.displayCoin()
            this.itemIdText.text = "${App.getRes().getString(R.string.history_screen_payment_item_text_item_id)}: ${if (httpRequest.data.itemIdEnabled) {httpRequest.data.itemId} else "-"}"
            this.discountText.text = "${httpRequest.data.discount}%"
            selectColor(itemView.context, state)
            this.dataContainer.setOnClickListener { itemListener.onItemClick(this@OnlinePaymentChrObj) }
            this.dataContainer.setOnLongClickListener {
                itemListener.onItemLongClick(this@OnlinePaymentChrObj)
            }

            buyerLoginText.text = httpRequest.data.buyer.getDisplayLogin()
            saleStateText.text = buildDisplayStatusMessage().trim()
        }
    }

    /**
     * Equality rests only on the wrapped request and ignores chargedResult, so entries that differ
     * only in charged amount compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is OnlinePaymentChrObj) return false

        return httpRequest == other.httpRequest
    }

    override fun hashCode() = 31 * httpRequest.hashCode()
}
