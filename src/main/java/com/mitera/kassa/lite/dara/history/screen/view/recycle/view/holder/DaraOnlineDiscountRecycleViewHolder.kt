/*
 * Holds the views of one online-discount history row: buyer login, sale state, price, discount,
 * date and item id. It also exposes a colour mask container. Like the other history holders, it
 * resolves every view once in its constructor, and any missing id makes construction throw. The
 * listener is stored for binding code and is not used inside this class. Only the border and info
 * icon are coloured here, so the mask container and the text views are left to the binder.
 * selectColor must be called on every bind, since reused holders keep their previous colour.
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
class DaraOnlineDiscountRecycleViewHolder(itemView: View,
                                          val itemListener: ChronicleHistoryRecycleItemActionListener
) : RecyclerView.ViewHolder(itemView) {

    val buyerLoginText: TextView = itemView.findViewById(R.id.text_buyer_login)
    val saleStateText: TextView = itemView.findViewById(R.id.text_sale_state)
    val priceText: TextView = itemView.findViewById(R.id.text_price)
    val discountText: TextView = itemView.findViewById(R.id.text_discount)
    val dateText: TextView = itemView.findViewById(R.id.text_date)
    val itemIdText: TextView = itemView.findViewById(R.id.text_item_id)
    /**
     * selectColor does not change this view, so any colouring of the mask is left to the code that
     * binds the row.
     */
    val colorMaskContainer: FrameLayout = itemView.findViewById(R.id.color_mask_container)
    /**
     * Private, so its colour is set only through selectColor.
     */
    private val dataContainerBorder: FrameLayout = itemView.findViewById(R.id.data_container_border)
    val dataContainer: FrameLayout = itemView.findViewById(R.id.data_container)
    val infoButton: ImageView = itemView.findViewById(R.id.button_info)

    /**
     * Chooses a colour resource from the state. SUCCESS, IN_PROGRESS, SERVER_ERROR and
     * CONNECTION_ERROR each have their own border colour, and any other state gets the item
     * background colour. The resource is resolved against the passed context. The result becomes
     * the border background and tints the info icon, which keeps the two consistent. For example,
     * SUCCESS paints both with the success border colour.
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
