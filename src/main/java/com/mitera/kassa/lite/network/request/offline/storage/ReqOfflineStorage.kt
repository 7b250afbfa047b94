/*
 * Keeps a queue of requests in memory, loaded from and saved to one preferences string as JSON
 * under the key given to the constructor. The constructor reads the stored queue, and subclasses
 * supply the Gson type and the retry step. putToQueue and removeFromQueue change only memory,
 * while saveQueue writes the whole list. Outcome notifications go to every registered listener.
 */
package com.mitera.kassa.lite.network.request.offline.storage

import android.content.Context
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.slf4j.LoggerFactory
import java.lang.reflect.Type
import java.util.LinkedHashSet
import java.util.LinkedList

abstract class ReqOfflineStorage<T : OfflineStorable>(
    private var OFFLINE_STORAGE_KEY: String,
    context: Context
) {

    /**
     * LinkedHashSet keeps each listener once and notifies them in the order they were added.
     */
    private var offlineReqListenerList: MutableSet<OfflineRequestsStorageListener<in T>> =
        LinkedHashSet()


    // starts empty so that resetQueue can run while the stored queue is being read
    private var itemList: LinkedList<T> = LinkedList()
    /**
     * Should describe a LinkedList of T, since readQueue stores the Gson result in one.
     */
    protected abstract fun getContentType(): Type
    abstract fun retryOfflineStorageRequests(context: Context): Int


    init {
        itemList = readQueue(context)
    }

    fun addOfflineReqListener(offlineReqListener: OfflineRequestsStorageListener<in T>) {
        offlineReqListenerList.add(offlineReqListener)
    }

    fun removeOfflineReqListener(offlineReqListener: OfflineRequestsStorageListener<in T>) {
        offlineReqListenerList.remove(offlineReqListener)
    }

    fun onStorageRequestSuccess(storable: T) {
        for (listener in offlineReqListenerList) {
            listener.onStorageRequestSuccess(storable)
        }
    }

    fun onStorageRequestFailed(storable: T, message: String) {
        for (listener in offlineReqListenerList) {
            listener.onStorageRequestFailed(storable, message)
        }
    }

    private fun resetQueue(context: Context) {
        itemList.clear()
        PreferencesStorageExplorer.getInstance(context).saveString(OFFLINE_STORAGE_KEY, "")
        LOGGER.debug("Json requests queue has been reset")
    }

    fun readQueue(context: Context): LinkedList<T> {
        val queueJson =
            PreferencesStorageExplorer.getInstance(context).getString(OFFLINE_STORAGE_KEY, "")

        var jsonQueue: LinkedList<T> = LinkedList()

        // An unset key returns the default empty string, so a missing or blank value gives an
        // empty queue without calling Gson.
        if (!queueJson.trim().isEmpty()) {
            try {
                jsonQueue = Gson().fromJson(queueJson, getContentType())
            } catch (e: JsonSyntaxException) {
                LOGGER.warn("Cannot parse Json! Reset archive json requests queue", e)
                // Malformed JSON clears the stored value, so the next read starts empty instead of
                // failing again.
                resetQueue(context)
            }
        }

        return jsonQueue
    }

    fun saveQueue(context: Context) {
        PreferencesStorageExplorer.getInstance(context)
            .saveString(OFFLINE_STORAGE_KEY, Gson().toJson(itemList))
    }

    fun getQueue(): LinkedList<T> {
        // Returns the live list, so a caller's changes affect what saveQueue writes; an empty
        // queue returns a new list instead.
        return if (itemList.isNotEmpty()) {
            LOGGER.info("Found " + itemList.size + " archived request(s)")
            itemList
        } else {
            LOGGER.info("Archived request queue is none")
            LinkedList()
        }
    }

    fun putToQueue(storable: T) {
        // push adds at the head, so the newest item comes first; contains uses equals, so an equal
        // item is not added twice.
        if (!itemList.contains(storable)) itemList.push(storable)
    }

    fun removeFromQueue(storable: T): Boolean {
        return itemList.remove(storable)
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(ReqOfflineStorage::class.java)
    }
}
