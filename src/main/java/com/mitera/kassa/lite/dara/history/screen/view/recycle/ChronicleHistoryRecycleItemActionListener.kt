/*
 * Receives clicks, long clicks and info clicks on history entries; the adapter passes one instance
 * to every view holder it creates.
 */
package com.mitera.kassa.lite.dara.history.screen.view.recycle

import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject

interface ChronicleHistoryRecycleItemActionListener {
    fun onItemClick(chronicleObject: ChronicleObject)

    fun onItemLongClick(chronicleObject: ChronicleObject): Boolean

    fun onInfoClick(chronicleObject: ChronicleObject)
}
