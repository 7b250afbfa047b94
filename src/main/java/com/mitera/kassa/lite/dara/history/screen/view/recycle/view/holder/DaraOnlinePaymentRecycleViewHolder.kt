/*
 * Holds the views of one online-payment history row in a RecyclerView and tints the row's border
 * and info icon to match the row's chronicle state.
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

class DaraOnlinePaymentRecycleViewHolder(itemView: View, val itemListener: ChronicleHistoryRecycleItemActionListener):
    RecyclerView.ViewHolder(itemView) {

    /**
     * Each view is looked up once when the holder is built, so binding code reuses these
     * references instead of searching the row again.
     */
    val buyerLoginText: TextView = itemView.findViewById(R.id.text_buyer_login)
    val saleStateText: TextView = itemView.findViewById(R.id.text_sale_state)
    val priceText: TextView = itemView.findViewById(R.id.text_price)
    val discountText: TextView = itemView.findViewById(R.id.text_discount)
    val dateText:TextView = itemView.findViewById(R.id.text_date)
    val itemIdText: TextView = itemView.findViewById(R.id.text_item_id)
    val colorMaskContainer: FrameLayout = itemView.findViewById(R.id.color_mask_container)
    val dataContainerBorder: FrameLayout = itemView.findViewById(R.id.data_container_border)
    val dataContainer: FrameLayout = itemView.findViewById(R.id.data_container)
    val infoButton: ImageView = itemView.findViewById(R.id.button_info)

    /**
     * Maps the state to a color resource. IN_PROGRESS, SUCCESS, SERVER_ERROR and CONNECTION_ERROR
     * each have their own border color. Any other state falls back to the item background color.
     */
    fun selectColor(context: Context, state: ChronicleObject.State){
        val id = when(state){
            ChronicleObject.State.IN_PROGRESS -> R.color.dara_online_discount_chronicle_item_in_progress_border_color
            ChronicleObject.State.SUCCESS -> R.color.dara_online_discount_chronicle_item_success_border_color
            ChronicleObject.State.SERVER_ERROR -> R.color.dara_online_discount_chronicle_item_server_error_border_color
            ChronicleObject.State.CONNECTION_ERROR -> R.color.dara_online_discount_chronicle_item_connection_error_border_color
            else -> R.color.dara_online_discount_chronicle_item_background_color
        }

        // The one resolved color goes to both the border container's background and the info
        // icon's color filter, so the two always match for a given state.
        val color = ContextCompat.getColor(context, id)
        dataContainerBorder.setBackgroundColor(color)
        infoButton.setColorFilter(color)
    }

}
