/*
 * Holds the record of one online payment request for the sale history and renders it in two forms:
 * an 11-cell spreadsheet row and a list row in the history screen. The request supplies the
 * seller, buyer, item, price and discount. The mutable paid and left-to-pay amounts are set from
 * outside and decide whether a successful payment reads as full or partial. The status text is
 * built once and reused by both the spreadsheet row and the list row.
 */
package com.mitera.kassa.lite.dara.history.chronicler.`object`

import android.support.v7.widget.RecyclerView

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.api.dara.payment.online.DaraOnlinePayment
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.dara.DiscountCalculator
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.screen.view.recycle.view.holder.DaraOnlinePaymentRecycleViewHolder

import kotlin.math.roundToInt

class OnlinePaymentM2ChrObj(private val requestData: DaraOnlinePayment) : ChronicleObject(ChronicleObject.Type.ONLINE_PAYMENT) {


    var chargedResult: Coin = Coin.NULL

    /**
     * Paid part of the price; it appears only in the partial-payment status text.
     */
    var probPayedByDara: Coin = Coin.NULL
    /**
     * Remaining amount; its exact amount drives the full versus partial status choice.
     */
    var probLeftToPay: Coin = Coin.NULL

    override fun getBuyerDisplayLogin(): String = requestData.buyer.getDisplayLogin()
    override fun getBuyerLoginType(): Buyer.LoginType = requestData.buyer.getLoginType()




    /**
     * Paid and remaining amounts, shown for a partial payment
     */
    private val displayPaymentValue get() =
        "${probPayedByDara.roundAmount()} / ${probLeftToPay.displayCoin()}"




    /**
     * Exact double comparison: 0.0 counts as fully paid, while a left amount of 0.01 gives the
     * partial message.
     */
    private val isFullPayed get() = (probLeftToPay.amount == 0.0)





    /**
     * Fills cells 0 to 10 by fixed index, so size must be at least 11 or an
     * ArrayIndexOutOfBoundsException follows; any cells past index 10 stay null.
     */
    override fun getExcelRowData(size: Int, rowIndex: Int): Array<Any?> {
        val result = arrayOfNulls<Any>(size)
        result[0] = rowIndex
        result[1] = type.toString()
        result[2] = requestData.seller.id
        result[3] = requestData.buyer.getDisplayLogin()
        result[4] = if (requestData.itemIdEnabled) requestData.itemId.toString() else "-"
        result[5] = requestData.price.roundAmount()
        result[6] = requestData.seller.currency.tag.toString()
        result[7] = requestData.discount
        // Keeps two decimals of DiscountCalculator.calc's result: 12.3456 becomes 1234.56, rounds
        // to 1235, and ends as 12.35f.
        result[8] = (DiscountCalculator.calc(requestData.price.amount, requestData.discount).times(100).roundToInt()/100f)
        result[9] = buildDisplayDate()
        // Newlines are flattened so the status stays on one line in its cell.
        result[10] = buildDisplayStatusMessage().replace("\n", " ")
        return result
    }

    /**
     * Only SUCCESS gets payment-specific text; every other state falls back to the parent's
     * message.
     */
    override fun buildDisplayStatusMessage(): String {
        return when (state) {
            State.SUCCESS -> {
                if (isFullPayed){
                    App.getRes().getString(R.string.history_screen_payment_item_text_success_full_paid, requestData.price.displayCoin())
                }else{
                    App.getRes().getString(R.string.history_screen_payment_item_text_success_partially_paid, displayPaymentValue)
                }
            }
            else -> super.buildDisplayStatusMessage()
        }
    }

    override fun fillRecyclerViewHolder(holder: RecyclerView.ViewHolder) {
        // Unchecked cast that throws ClassCastException if the adapter passes any other holder
        // type.
        holder as DaraOnlinePaymentRecycleViewHolder
        holder.dateText.text = buildDisplayDate()
        holder.priceText.text = requestData.price.displayCoin()
        holder.itemIdText.text = App.getRes().getString(R.string.history_screen_payment_item_text_item_id) + ": " + (if (requestData.itemIdEnabled) requestData.itemId.toString() else "-")
        holder.discountText.text = requestData.discount.toString() + "%"
        holder.selectColor(holder.itemView.context, state)
        // All three listeners receive this object, so handlers can tell rows apart by equals.
        holder.dataContainer.setOnClickListener {holder.itemListener.onItemClick(this)}
        holder.dataContainer.setOnLongClickListener {holder.itemListener.onItemLongClick(this)}
        holder.infoButton.setOnClickListener {holder.itemListener.onInfoClick(this)}
        holder.buyerLoginText.text = requestData.buyer.getDisplayLogin()
        // Trims dots only at the start and end of the shared status text for the list row.
        holder.saleStateText.text = buildDisplayStatusMessage().trim('.')
    }

    /**
     * Two records are equal exactly when their requests are equal; the amounts and state are
     * ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnlinePaymentM2ChrObj) return false

        if (requestData != other.requestData) return false

        return true
    }

    /**
     * Derived from requestData alone, which matches equals.
     */
    override fun hashCode(): Int {
        return requestData.hashCode() * 31
    }


}
