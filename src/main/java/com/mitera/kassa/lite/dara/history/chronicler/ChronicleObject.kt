/*
 * Defines the base type for entries in the operation history. Each entry records its kind, a
 * creation timestamp, a progress state and an optional server error text, and builds localized
 * strings for display. Subclasses supply the table row data and fill a RecyclerView holder. They
 * must also override equals and hashCode, because the base versions throw and the history store
 * matches entries by equality.
 */
package com.mitera.kassa.lite.dara.history.chronicler

import android.support.v7.widget.RecyclerView

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.CanFillMainActivityFields
import com.mitera.kassa.lite.app.App

import java.text.SimpleDateFormat
import java.util.Locale

abstract class ChronicleObject(val type: Type) : CanFillMainActivityFields {

    enum class Type {
        /**
         * Each constant's toString returns a localized label from App resources, so those
         * resources must be reachable whenever the label is read.
         */
        ONLINE_DISCOUNT {
            override fun toString(): String {
                return App.getRes().getString(R.string.history_screen_item_status_text_type_discount)
            }
        },
        ONLINE_PAYMENT {
            override fun toString(): String {
                return App.getRes().getString(R.string.history_screen_item_status_text_type_payment)
            }
        },
        CASH_WITHDRAWAL {
            override fun toString(): String {
                return App.getRes().getString(R.string.history_screen_item_status_text_type_withdrawal)
            }
        },
        CARD_REGISTRATION {
            override fun toString(): String {
                return App.getRes().getString(R.string.history_screen_item_status_text_type_card_registration)
            }
        },
    }

    enum class State {
        NONE, IN_PROGRESS, SUCCESS, SERVER_ERROR, CONNECTION_ERROR
    }

    /**
     * This is set once, when the object is created, and never changes.
     */
    val date: Long = System.currentTimeMillis()
    var state: State = State.NONE
    var errorStatusMessage: String = ""


    fun buildDisplayDate(): String {
        // Formats in the default locale with a 24-hour clock, and builds a new formatter on every
        // call.
        val formattedDate = SimpleDateFormat("dd.MM.yyyy HH:mm",
                                             Locale.getDefault()).format(date)
        return formattedDate
    }

    open fun buildDisplayStatusMessage(): String {
        return when(state) {
            ChronicleObject.State.SUCCESS -> App.getRes().getString(R.string.history_screen_item_status_text_success)
            ChronicleObject.State.IN_PROGRESS -> App.getRes().getString(R.string.history_screen_item_status_text_in_progress)
            ChronicleObject.State.CONNECTION_ERROR -> App.getRes().getString(R.string.history_screen_item_status_text_connection_error)
            // A server error shows its own stored message when one is present, otherwise a generic
            // text.
            ChronicleObject.State.SERVER_ERROR -> if (errorStatusMessage.isEmpty()) App.getRes().getString(R.string.history_screen_item_status_text_server_error) else errorStatusMessage
            ChronicleObject.State.NONE -> App.getRes().getString(R.string.history_screen_item_status_text_unknown)
        }
    }

    abstract fun getExcelRowData(size: Int, rowIndex: Int): Array<Any?>

    abstract fun fillRecyclerViewHolder(holder: RecyclerView.ViewHolder)

    override fun equals(other: Any?): Boolean {
        // Throwing here forces every subclass that the history store compares to define its own
        // equality.
        throw RuntimeException("You must override equals method in a child class")
    }

    override fun hashCode(): Int {
        throw RuntimeException("You must override hashCode method in a child class")
    }

    override fun toString(): String {
        return "ChronicleObject(type=$type, state=$state)"
    }

}
