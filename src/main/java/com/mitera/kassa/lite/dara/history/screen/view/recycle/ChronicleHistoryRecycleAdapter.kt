/*
 * Shows history entries in a RecyclerView, picking one of four layouts and view holders from each
 * entry's type. getItemViewType maps ChronicleObject.Type to an int, which onCreateViewHolder
 * turns back into a layout and a holder. Binding is left to the entry's own
 * fillRecyclerViewHolder. add, update, remove and erase edit the caller's list in place and send
 * the matching notify call, so only the changed rows redraw.
 */
package com.mitera.kassa.lite.dara.history.screen.view.recycle

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.screen.view.recycle.view.holder.DaraCardRegisterRecycleViewHolder
import com.mitera.kassa.lite.dara.history.screen.view.recycle.view.holder.DaraCashWithdrawalRecycleViewHolder
import com.mitera.kassa.lite.dara.history.screen.view.recycle.view.holder.DaraOnlineDiscountRecycleViewHolder
import com.mitera.kassa.lite.dara.history.screen.view.recycle.view.holder.DaraOnlinePaymentRecycleViewHolder

class ChronicleHistoryRecycleAdapter(
    private val dataSet: MutableList<ChronicleObject>,
    private val itemActionListener: ChronicleHistoryRecycleItemActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type ids shared by getItemViewType and onCreateViewHolder; they must stay distinct and
     * match across both methods.
     */
    companion object {
        private const val TYPE_ONLINE_DISCOUNT = 1
        private const val TYPE_ONLINE_PAYMENT = 2
        private const val TYPE_CASH_WITHDRAWAL = 3
        private const val TYPE_CARD_REGISTRATION = 4
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val layout = when (viewType) {
            TYPE_ONLINE_DISCOUNT -> R.layout.dara_online_discount_chronicle_list_item
            TYPE_ONLINE_PAYMENT -> R.layout.dara_online_payment_chronicle_list_item
            TYPE_CASH_WITHDRAWAL -> R.layout.dara_cash_withdrawal_chronicle_list_item
            TYPE_CARD_REGISTRATION -> R.layout.dara_card_register_chronicle_list_item
            else -> 0
        }
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view: View = inflater.inflate(layout, parent, false)
        return when (viewType) {
            TYPE_ONLINE_DISCOUNT -> DaraOnlineDiscountRecycleViewHolder(view, itemActionListener)
            TYPE_ONLINE_PAYMENT -> DaraOnlinePaymentRecycleViewHolder(view, itemActionListener)
            TYPE_CASH_WITHDRAWAL -> DaraCashWithdrawalRecycleViewHolder(view, itemActionListener)
            TYPE_CARD_REGISTRATION -> DaraCardRegisterRecycleViewHolder(view, itemActionListener)
            else -> DaraOnlinePaymentRecycleViewHolder(view, itemActionListener)
        }
    }

    /**
     * Newest entries go first: with 3 entries, the new one takes position 0 and the others shift
     * to positions 1 to 3.
     */
    fun add(chronicleObject: ChronicleObject) {
        dataSet.add(0, chronicleObject)
        notifyItemInserted(0)
    }

    fun update(chronicleObject: ChronicleObject, newState: ChronicleObject.State) {
        // Matches by equals and takes only the first match; an entry that isn't in the list is
        // ignored.
        val index: Int = dataSet.indexOfFirst { it == chronicleObject }
        if (index == -1) return

        val newChronicleObject = dataSet[index]
        newChronicleObject.state = newState
        // This adapter binds only through the two-argument onBindViewHolder, so the payload goes
        // unused and the row fully rebinds.
        notifyItemChanged(index, newChronicleObject)
    }

    fun remove(chronicleObject: ChronicleObject): Boolean {
        val index: Int = dataSet.indexOfFirst { it == chronicleObject }
        if (index == -1) return false

        dataSet.removeAt(index)
        notifyItemRemoved(index)
        return true
    }

    /**
     * Also clears the caller's list, since the adapter holds that list rather than a copy.
     */
    fun erase() {
        this.dataSet.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        dataSet[position].fillRecyclerViewHolder(holder)
    }

    override fun getItemViewType(position: Int): Int {
        // The when is exhaustive over the enum, so adding a new Type fails to compile until it is
        // mapped here.
        return when (dataSet[position].type) {
            ChronicleObject.Type.ONLINE_PAYMENT -> TYPE_ONLINE_PAYMENT
            ChronicleObject.Type.ONLINE_DISCOUNT -> TYPE_ONLINE_DISCOUNT
            ChronicleObject.Type.CASH_WITHDRAWAL -> TYPE_CASH_WITHDRAWAL
            ChronicleObject.Type.CARD_REGISTRATION -> TYPE_CARD_REGISTRATION
        }
    }
}
