/*
 * Runs a history export on an AsyncTask background thread and hands the outcome to a caller's
 * callback on the main thread. doInBackground passes the filters to the subclass's export along
 * with a relay callback. The relay tags each outcome SUCCESS or FAILED and posts it through
 * publishProgress, and onProgressUpdate then dispatches it to the stored callback. An AsyncTask
 * executes only once, so each export needs a new exporter.
 */
package com.mitera.kassa.lite.dara.history.export.exporter

import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import java.io.IOException
import java.util.LinkedList

abstract class HistoryExporter<E>(
    private val context: Context,
    private val seller: Seller,
    private val historyToExport: LinkedList<ChronicleObject>
) : AsyncTask<Any, Any, Byte>() {
    /**
     * Read on the main thread each time an outcome is published; when it is null, outcomes are
     * dropped.
     */
    var callback: Callback<in E>? = null

    interface Callback<E> {
        fun onSuccess(result: E)

        fun onFailed(code: Int, ex: Exception)
    }

    fun beginExport(
        states: Array<ChronicleObject.State>,
        types: Array<ChronicleObject.Type>,
        callback: Callback<in E>? = null
    ) {
        this.callback = callback

        // This order must match the indices that doInBackground reads: list, states, types,
        // seller.
        execute(historyToExport, states, types, seller)
    }

    fun cancelExport() {
        cancel(true)
    }

    override fun doInBackground(vararg params: Any): Byte {
        val list : Any = params[0]
        val states : Any = params[1]
        val types : Any = params[2]
        val seller : Any = params[3]

        // Generic element types are erased at runtime, so only the container types can be checked
        // here.
        if (list !is List<*> || states !is Array<*> || types !is Array<*> || seller !is Seller)
            throw IllegalArgumentException("Illegal params passed to background exporter")

        // An IOException from the export, e.g. when storage is full, is reported as a failure
        // with no code of the implementation's (-1) instead of escaping the background thread.
        try {
            @Suppress("UNCHECKED_CAST")
            export(
                context,
                seller,
                list as LinkedList<ChronicleObject>,
                states as Array<ChronicleObject.State>,
                types as Array<ChronicleObject.Type>,
                object : Callback<E> {
                    override fun onSuccess(result: E) {
                        publishProgress(SUCCESS, result)
                    }

                    override fun onFailed(code: Int, ex: Exception) {
                        publishProgress(FAILED, code, ex)
                    }

                }
            )
        } catch (e: IOException) {
            publishProgress(FAILED, -1, e)
        }

        // The outcome travels only through publishProgress, so this return value doesn't reflect
        // it.
        return SUCCESS.toByte()
    }

    override fun onProgressUpdate(vararg params: Any) {
        super.onProgressUpdate(*params)

        callback?.let {
            // params[0] is the tag; SUCCESS carries the result at index 1, and FAILED carries the
            // code and exception at indices 1 and 2.
            when (params[0] as? Int ?: throw IllegalArgumentException("Illegal type param passed to background export callback")) {
                SUCCESS -> {
                    @Suppress("UNCHECKED_CAST")
                    it.onSuccess(params[1] as E)
                }
                FAILED -> it.onFailed(params[1] as Int, params[2] as Exception)
            }
        }
    }

    /**
     * MEDIA_MOUNTED means a read-write mount, so a read-only mount returns false.
     */
    protected fun isExternalStorageWritable(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    /**
     * Implementations report through mCallback or throw IOException, which doInBackground turns
     * into FAILED with code -1.
     */
    @Throws(IOException::class)
    protected abstract fun export(
        context: Context, seller: Seller, history: LinkedList<ChronicleObject>,
        states: Array<ChronicleObject.State>, types: Array<ChronicleObject.Type>,
        mCallback: Callback<in E>
    )

    private companion object {
        const val SUCCESS: Int = 1
        const val FAILED: Int = 2
    }
}
