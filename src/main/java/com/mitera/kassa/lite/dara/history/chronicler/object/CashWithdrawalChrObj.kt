/*
 * Represents one cash-withdrawal entry in the history, reading buyer, seller and price from the
 * payload of the HttpRequest it wraps. That same payload feeds the spreadsheet row, the recycler
 * list item and the buyer accessors. buildDisplayStatusMessage supplies the status text for both
 * outputs, and equality and hashing rest only on the request.
 */
package com.mitera.kassa.lite.dara.history.chronicler.`object`

import android.support.v7.widget.RecyclerView

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.dara.cash.withdrawal.DaraCashWithdrawalPayload
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.screen.view.recycle.view.holder.DaraCashWithdrawalRecycleViewHolder
import com.mitera.kassa.lite.network.request.HttpRequest

class CashWithdrawalChrObj(
        private val httpRequest: HttpRequest<DaraCashWithdrawalPayload>
) : ChronicleObject(ChronicleObject.Type.CASH_WITHDRAWAL) {
    override fun getBuyerDisplayLogin() = httpRequest.data.buyer.getDisplayLogin()

    override fun getBuyerLoginType() = httpRequest.data.buyer.getLoginType()

    /**
     * Writes indices 0 through 10, so size must be at least 11 or the writes throw. Unlike the
     * card-registration row, this row carries the seller id, buyer login, rounded price and
     * currency tag, with "-" and zeros elsewhere.
     */
    override fun getExcelRowData(size: Int, rowIndex: Int): Array<Any?> {
        val data: Array<Any?> = arrayOfNulls(size)
        data[0] = rowIndex
        data[1] = type.toString()
        data[2] = httpRequest.data.seller.id
        data[3] = httpRequest.data.buyer.getDisplayLogin()
        data[4] = "-"
        // The spreadsheet gets the amount through roundAmount, while the list item formats the
        // same price through displayCoin.
        data[5] = httpRequest.data.price.roundAmount()
        data[6] = httpRequest.data.seller.currency.tag.toString()
        data[7] = 0
        data[8] = 0.0
        data[9] = buildDisplayDate()
        data[10] = buildDisplayStatusMessage()
        return data
    }

    override fun fillRecyclerViewHolder(holder: RecyclerView.ViewHolder) {
        // The cast throws ClassCastException if the adapter hands over any other holder type.
        with(holder as DaraCashWithdrawalRecycleViewHolder) {
            dateText.text = buildDisplayDate()
            priceText.text = httpRequest.data.price.displayCoin()
            selectColor(itemView.context, state)
            // Listeners are reattached on every bind so a recycled holder reports this withdrawal,
            // not the item it last displayed.
            dataContainer.setOnClickListener { itemListener.onItemClick(this@CashWithdrawalChrObj) }
            dataContainer.setOnLongClickListener { itemListener.onItemLongClick(this@CashWithdrawalChrObj) }
            infoButton.setOnClickListener { itemListener.onInfoClick(this@CashWithdrawalChrObj) }
            buyerLoginText.text = httpRequest.data.buyer.getDisplayLogin()
            // The message is trimmed only for the list; the spreadsheet column keeps it untrimmed.
            statusText.text = buildDisplayStatusMessage().trim()
        }
    }

    /**
     * Only SERVER_ERROR prefers errorStatusMessage, and it falls back to the withdrawal resource
     * text when that message is empty. Unlisted states defer to the base class.
     */
    override fun buildDisplayStatusMessage(): String = when (state) {
        ChronicleObject.State.SUCCESS -> App.getRes().getString(R.string.history_screen_withdrawal_item_status_text_success)
        ChronicleObject.State.IN_PROGRESS -> App.getRes().getString(R.string.history_screen_withdrawal_item_status_text_in_progress)
        ChronicleObject.State.CONNECTION_ERROR -> App.getRes().getString(R.string.history_screen_withdrawal_item_status_text_connection_error)
        ChronicleObject.State.SERVER_ERROR -> errorStatusMessage.ifEmpty {
            App.getRes().getString(R.string.history_screen_withdrawal_item_status_text_server_error)
        }
        else -> super.buildDisplayStatusMessage()
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is CashWithdrawalChrObj -> false
            else -> httpRequest == other.httpRequest
        }
    }

    /**
     * Equal requests give equal hashes, so scaling by 31 keeps hashCode consistent with equals.
     * Int overflow in the multiplication simply wraps.
     */
    override fun hashCode(): Int {
        return httpRequest.hashCode() * 31
    }
}
