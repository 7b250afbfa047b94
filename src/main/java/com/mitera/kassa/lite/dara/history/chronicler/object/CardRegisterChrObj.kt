/*
 * Represents one card-registration entry in the history, built around a single Buyer and turned
 * into three outputs: a spreadsheet row, a recycler list item and a status message. The row and
 * the list item both call buildDisplayStatusMessage, so they show the same state text. Equality
 * and hashing rest only on the buyer.
 */
package com.mitera.kassa.lite.dara.history.chronicler.`object`

import android.support.v7.widget.RecyclerView
import android.view.View

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.screen.view.recycle.view.holder.DaraCardRegisterRecycleViewHolder

class CardRegisterChrObj(
        private val buyer: Buyer
) : ChronicleObject(ChronicleObject.Type.CARD_REGISTRATION) {
    override fun getBuyerDisplayLogin() = buyer.getDisplayLogin()

    override fun getBuyerLoginType() = buyer.getLoginType()

    /**
     * Writes indices 0 through 10, so size must be at least 11 or the writes throw. Any slots
     * beyond index 10 stay null. Columns that have no meaning for a registration get "-", an empty
     * string or zeros.
     */
    override fun getExcelRowData(size: Int, rowIndex: Int): Array<Any?> {
        val data: Array<Any?> = arrayOfNulls(size)
        data[0] = rowIndex
        data[1] = type.toString()
        data[2] = "-"
        // Joins the card id and the phone, and appends the full name in parentheses only when it
        // is not blank. For example, card C1, phone P1 and name N give "C1 / P1 (N)", while a
        // blank name gives "C1 / P1".
        data[3] = buyer.getDisplayLogin(Buyer.LoginType.DARA_CARD_ID).let {
            if (buyer.getFullName().isBlank()) "$it / ${buyer.getDisplayLogin(Buyer.LoginType.PHONE)}"
            else "$it / ${buyer.getDisplayLogin(Buyer.LoginType.PHONE)} (${buyer.getFullName()})"
        }
        data[4] = "-"
        data[5] = ""
        data[6] = "-"
        data[7] = 0
        data[8] = 0.0
        data[9] = buildDisplayDate()
        data[10] = buildDisplayStatusMessage()
        return data
    }

    override fun fillRecyclerViewHolder(holder: RecyclerView.ViewHolder) {
        // The cast throws ClassCastException if the adapter hands over any other holder type.
        with(holder as DaraCardRegisterRecycleViewHolder) {
            dateText.text = buildDisplayDate()
            buyerLoginText.text = buyer.getDisplayLogin(Buyer.LoginType.DARA_CARD_ID)
            buyerPhoneText.text = buyer.getDisplayLogin(Buyer.LoginType.PHONE)
            // Visibility is set in both branches so a recycled holder that last showed a name is
            // reset. GONE rather than INVISIBLE means a blank name takes no space.
            with(buyer.getFullName()) {
                if (isNotBlank()) {
                    buyerNameText.visibility = View.VISIBLE
                    buyerNameText.text = this
                } else buyerNameText.visibility = View.GONE
            }
            selectColor(itemView.context, state)
            // Listeners are reattached on every bind so a recycled holder reports this object, not
            // the one it last displayed.
            infoButton.setOnClickListener { itemListener.onInfoClick(this@CardRegisterChrObj) }
            dataContainer.setOnClickListener { itemListener.onItemClick(this@CardRegisterChrObj) }
            dataContainer.setOnLongClickListener { itemListener.onItemLongClick(this@CardRegisterChrObj) }
            statusText.text = buildDisplayStatusMessage().trim()
        }
    }

    /**
     * Only SERVER_ERROR prefers errorStatusMessage, and it falls back to the generic resource text
     * when that message is empty. States not listed here use the base class text.
     */
    override fun buildDisplayStatusMessage(): String = when (state) {
        ChronicleObject.State.SUCCESS -> App.getRes().getString(R.string.history_screen_card_register_item_status_text_success)
        ChronicleObject.State.IN_PROGRESS -> App.getRes().getString(R.string.history_screen_card_register_item_status_text_in_progress)
        ChronicleObject.State.CONNECTION_ERROR -> App.getRes().getString(R.string.history_screen_card_register_item_status_text_connection_error)
        ChronicleObject.State.SERVER_ERROR -> errorStatusMessage.ifEmpty { App.getRes().getString(R.string.history_screen_card_register_item_status_text_server_error) }
        else -> super.buildDisplayStatusMessage()
    }

    /**
     * Equality ignores state and date, so two entries for equal buyers compare equal. hashCode
     * uses the same single field to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is CardRegisterChrObj -> false
            else -> buyer == other.buyer
        }
    }

    override fun hashCode(): Int {
        return buyer.hashCode()
    }
}
