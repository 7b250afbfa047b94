/*
 * Holds the views of one cash-withdrawal history row: buyer login, status, price and date. It
 * tints the row's border and info icon to match the entry's chronicle state. The views are found
 * once, when the holder is built, and the fields are non-null, so a layout without one of these
 * ids makes construction throw. The listener is kept only for callers to reach. A recycled holder
 * keeps whatever colour selectColor last set, so binding code has to call it again for each new
 * item.
 */
package com.mitera.kassa.lite.dara.history.screen.view.recycle.view.holder

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.screen.view.recycle.ChronicleHistoryRecycleItemActionListener

/**
 * Viewholder. Owns 'data_container' view. Contains 'data_container_border' FrameLayout view.
 */
class DaraCashWithdrawalRecycleViewHolder(itemView: View,
                                          val itemListener: ChronicleHistoryRecycleItemActionListener
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Private, so only selectColor writes its background.
     */
    private val dataContainerBorder: FrameLayout = itemView.findViewById(R.id.data_container_border)
    val buyerLoginText: TextView = itemView.findViewById(R.id.text_buyer_login)
    val statusText: TextView = itemView.findViewById(R.id.text_status)
    val priceText: TextView = itemView.findViewById(R.id.text_price)
    val dateText: TextView = itemView.findViewById(R.id.text_date)
    val dataContainer: FrameLayout = itemView.findViewById(R.id.data_container)
    val infoButton: ImageView = itemView.findViewById(R.id.button_info)

    /**
     * A when expression maps the four known states to their border colour resources. Every other
     * state takes the item background colour. ContextCompat.getColor turns the resource into a
     * colour for this context. The border then gets it as its background, and the info button gets
     * it as a colour filter, so the two always match. For example, IN_PROGRESS gives both views
     * the in-progress colour.
     */
    fun selectColor(context: Context, state: ChronicleObject.State) {
        val color = ContextCompat.getColor(
                context,
                when (state) {
                    ChronicleObject.State.SUCCESS ->
                        R.color.dara_online_discount_chronicle_item_success_border_color
                    ChronicleObject.State.IN_PROGRESS ->
                        R.color.dara_online_discount_chronicle_item_in_progress_border_color
                    ChronicleObject.State.SERVER_ERROR ->
                        R.color.dara_online_discount_chronicle_item_server_error_border_color
                    ChronicleObject.State.CONNECTION_ERROR ->
                        R.color.dara_online_discount_chronicle_item_connection_error_border_color
                    else ->
                        R.color.dara_online_discount_chronicle_item_background_color
                })
        dataContainerBorder.setBackgroundColor(color)
        infoButton.setColorFilter(color)
    }
}
