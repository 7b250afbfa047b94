/*
 * Turns one recorded online discount request into a history entry by reading buyer, seller, price,
 * item and discount from the wrapped request's data. It presents them as a localized status line,
 * an Excel row and a filled list row. The status text comes from the inherited state plus the
 * request's response, and both the Excel row and the list row reuse that same status builder. Two
 * entries are equal exactly when they wrap equal requests.
 */
package com.mitera.kassa.lite.dara.history.chronicler.`object`

import android.support.v7.widget.RecyclerView

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.dara.discount.online.DaraOnlineDiscount
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.dara.DiscountCalculator
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.screen.view.recycle.view.holder.DaraOnlineDiscountRecycleViewHolder
import com.mitera.kassa.lite.network.request.HttpRequest
import kotlin.math.roundToInt

class OnlineDiscountChrObj(
    val httpRequest: HttpRequest<DaraOnlineDiscount>
) : ChronicleObject(Type.ONLINE_DISCOUNT) {

    override fun getBuyerDisplayLogin() = httpRequest.data.buyer.getDisplayLogin()
    override fun getBuyerLoginType() = httpRequest.data.buyer.getLoginType()

    override fun buildDisplayStatusMessage() = with(App.getRes()) {
        when (state) {
            State.IN_PROGRESS -> getString(R.string.history_screen_discount_item_status_text_in_progress)
            State.SUCCESS -> {
                val defaultSuccess = getString(R.string.history_screen_discount_item_status_text_success)
                // Only a ResponseOk flagged with unregisteredCard gets the dedicated text; every
                // other response type falls back to the plain success string.
                when (val res = httpRequest.data.response) {
                    is DaraOnlineDiscount.ResponseOk -> if (res.unregisteredCard) {
                        getString(R.string.history_screen_discount_item_status_text_success_unregistered)
                    } else {
                        defaultSuccess
                    }
                    else -> defaultSuccess
                }
            }
            else -> errorStatusMessage.ifEmpty {
                getString(R.string.history_screen_discount_item_status_text_error)
            }
        }
    }

    override fun getExcelRowData(colCount: Int, index: Int): Array<Any?> {
        // Columns are written by fixed index 0 to 10, so colCount must be at least 11; any extra
        // columns stay null.
        val result = arrayOfNulls<Any>(colCount)
        result[0] = index
        result[1] = type.toString()
        result[2] = httpRequest.data.seller.id
        result[3] = httpRequest.data.buyer.getDisplayLogin()
        // A dash fills the column when item ids are disabled.
        result[4] = if (httpRequest.data.itemIdEnabled) httpRequest.data.itemId.toString() else "-"
        result[5] = httpRequest.data.price.roundAmount()
        result[6] = httpRequest.data.seller.currency.tag.toString()
        result[7] = httpRequest.data.discount
        // Rounds the calculator result to two decimals: 7.126 scales to 712.6, rounds to 713, then
        // divides back to 7.13.
        result[8] = (DiscountCalculator.calc(
            httpRequest.data.price.amount,
            httpRequest.data.discount
        ) * 100).roundToInt() / 100f
        result[9] = buildDisplayDate()
        result[10] =
            buildDisplayStatusMessage()
        return result
    }

    override fun fillRecyclerViewHolder(holder: RecyclerView.ViewHolder) {
        // The cast throws if the adapter binds any other holder type to this entry.
        holder as DaraOnlineDiscountRecycleViewHolder
        with(holder) {
            this.dateText.text = buildDisplayDate()
            this.priceText.text = httpRequest.data.price.displayCoin()
            this.itemIdText.text = "${App.getRes().getString(R.string.history_screen_discount_item_text_item_id)}: ${if (httpRequest.data.itemIdEnabled) {httpRequest.data.itemId} else "-"}"
            this.discountText.text = "${httpRequest.data.discount}%"
            selectColor(itemView.context, state)
            // Listeners receive this entry itself rather than a list position.
            this.dataContainer.setOnClickListener { itemListener.onItemClick(this@OnlineDiscountChrObj) }
            this.dataContainer.setOnLongClickListener { itemListener.onItemLongClick(this@OnlineDiscountChrObj) }
            this.infoButton.setOnClickListener { itemListener.onInfoClick(this@OnlineDiscountChrObj) }

            buyerLoginText.text = httpRequest.data.buyer.getDisplayLogin()
            saleStateText.text = buildDisplayStatusMessage().trim()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is OnlineDiscountChrObj) return false

        return httpRequest == other.httpRequest
    }

    /**
     * The hash uses only the wrapped request, matching equals.
     */
    override fun hashCode() = 31 * httpRequest.hashCode()
}
