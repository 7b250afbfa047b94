/*
 * Stores the operation history as a list persisted with Paper under one key, through a single
 * lazily created instance. On creation it loads the list and drops stale and in-progress entries.
 * addOrUpdate and remove change the list, write it back each time and notify an optional listener.
 * Entries are matched by their subclass equals, and historyCut hands out copies of the list.
 */
package com.mitera.kassa.lite.dara.history.chronicler

import android.content.Context

import io.paperdb.Paper

import java.util.LinkedList
import java.util.concurrent.TimeUnit

class Chronicler private constructor() {

    companion object {

        private const val CHRONICLE_PAPER_DB_NAME = "Chronicle"
        private var chronicler: Chronicler? = null
        /**
         * Thirty days, that is 2,592,000,000 milliseconds.
         */
        private val KEEP_SAVE_RANGE: Long = TimeUnit.DAYS.toMillis(30)

        @JvmStatic
        fun getInstance(context: Context): Chronicler {
            // The instance is created on the first call and returned on every later one.
            if (chronicler == null) {
                chronicler = Chronicler()
            }
            return chronicler!!
        }

    }

    interface ChroniclerListener {
        fun onSaleUpdate(chronicleObjectBefore: ChronicleObject, newState: ChronicleObject.State)
        fun onSaleAdded(chronicleObject: ChronicleObject)
        fun onSaleRemoved(chronicleObject: ChronicleObject)
    }


    /**
     * Filled at construction, so the filtering runs once per instance. The filtered list reaches
     * storage only on the next add or remove.
     */
    private var history: LinkedList<ChronicleObject> = readHistoryPaper()
    var chroniclerListener: ChroniclerListener? = null


    val historyCut: LinkedList<ChronicleObject>
        get() {
            // A new list over the same entries: adding to or removing from it leaves the history
            // untouched, but the entry objects are shared.
            return LinkedList(history)
        }


    fun addOrUpdate(chronicleObject: ChronicleObject, state: ChronicleObject.State): Boolean {
        val chronObjEquals = history.find { it == chronicleObject }
        // For a known entry, the listener receives the stored entry while it still has its old
        // state. Both the passed and the stored object then take the new state, the error message
        // is copied over, and the method returns true.
        return if (chronObjEquals != null) {
            chroniclerListener?.onSaleUpdate(chronObjEquals, state)
            chronicleObject.state = state
            chronObjEquals.state = state
            chronObjEquals.errorStatusMessage = chronicleObject.errorStatusMessage
            saveHistoryPaper()
            true
        } else {
            // A new entry is pushed to the front, so the list runs newest first. It is saved
            // before the listener hears of it, and the method returns false.
            chronicleObject.state = state
            history.push(chronicleObject)
            saveHistoryPaper()
            chroniclerListener?.onSaleAdded(chronicleObject)
            false
        }
    }

    private fun saveHistoryPaper() {
        // The whole list is rewritten on every change.
        Paper.book().write(CHRONICLE_PAPER_DB_NAME, history)
    }

    private fun readHistoryPaper(): LinkedList<ChronicleObject> {
        // An absent key yields the empty default list.
        var listPaper = Paper.book()
                .read<LinkedList<ChronicleObject>>(CHRONICLE_PAPER_DB_NAME,
                                                   LinkedList<ChronicleObject>())

        // Drop entries that are still in progress or older than KEEP_SAVE_RANGE
        val currentTime = System.currentTimeMillis()
        listPaper = LinkedList(listPaper.filter {
            it.state != ChronicleObject.State.IN_PROGRESS &&
            currentTime - it.date < KEEP_SAVE_RANGE
        })
        return listPaper
    }

    fun remove(chronicleObject: ChronicleObject): Boolean {
        // Matching uses the subclass equals. The history is saved and the listener notified only
        // when an entry was actually removed.
        val remove = history.remove(chronicleObject)

        if (remove) {
            saveHistoryPaper()
            chroniclerListener?.onSaleRemoved(chronicleObject)
        }

        return remove
    }


}
