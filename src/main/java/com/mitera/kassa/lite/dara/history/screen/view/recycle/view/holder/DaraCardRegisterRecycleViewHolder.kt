/*
 * Holds the views of one card-registration history row and colours it by the row's chronicle
 * state. The constructor looks up each child view once, so binding code can fill the public text
 * views without searching the layout again. Construction fails if the inflated layout lacks any of
 * these ids, because each field is a non-null type. The listener is only stored here for the
 * binding code to use. Because RecyclerView reuses holders, selectColor has to run on every bind,
 * or a reused row keeps the colour of the row it showed before.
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
class DaraCardRegisterRecycleViewHolder(itemView: View,
                                        val itemListener: ChronicleHistoryRecycleItemActionListener
) : RecyclerView.ViewHolder(itemView) {

    val buyerLoginText: TextView = itemView.findViewById(R.id.text_buyer_login)
    val buyerPhoneText: TextView = itemView.findViewById(R.id.text_buyer_phone)
    val buyerNameText: TextView = itemView.findViewById(R.id.text_buyer_name)
    val statusText: TextView = itemView.findViewById(R.id.text_status)
    val dateText: TextView = itemView.findViewById(R.id.text_date)
    /**
     * Private, so the border colour can only be changed through selectColor.
     */
    private val dataContainerBorder: FrameLayout = itemView.findViewById(R.id.data_container_border)
    val dataContainer: FrameLayout = itemView.findViewById(R.id.data_container)
    val infoButton: ImageView = itemView.findViewById(R.id.button_info)

    /**
     * Looks up a colour resource for the state and resolves it against the given context. It
     * applies that one colour to the border background and as a tint on the info icon. Any state
     * not listed falls back to the item background colour. For example, SERVER_ERROR paints both
     * views with the server-error border colour. These colour resources are the same ones the
     * cash-withdrawal and online-discount holders use, so editing one colour changes all three row
     * types.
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
