package com.mitera.kassa.lite.network.request.queue

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.mitera.kassa.lite.network.NetworkUtil
import com.mitera.kassa.lite.network.request.EnumFailedType
import com.mitera.kassa.lite.network.request.StringUTF8Request
import java.util.LinkedHashSet

/**
 * Volley request queue
 */
class HttpReqQueue
/**
 * @param context Activity context
 */
constructor(context: Context) {

    /**
     * Check if request is active
     *
     * @param config input request configuration
     * @return flag
     */
    fun isRequestActive(config: HttpRequestConfig): Boolean {
        return activeRequestsId.contains(config.id)
    }

    /**
     * Check if request is active
     *
     * @param reqId input request id
     * @return flag
     */
    fun isRequestActive(reqId: Long): Boolean {
        return activeRequestsId.contains(reqId)
    }

    /**
     * Cancel request
     *
     * @param config canceling request configuration
     * @return result flag
     */
    fun cancelRequest(config: HttpRequestConfig): Boolean {
        return cancelRequest(config.id)
    }

    /**
     * Cancel request
     *
     * @param reqId request id
     * @return result flag
     */
    fun cancelRequest(reqId: Long): Boolean {
        // The id is the Volley tag set in newRequest, compared by value: Volley's cancelAll(tag)
        // compares by identity, which a boxed id never matches. Returns false if the id was not
        // active.
        volleyReqQueue.cancelAll { it.tag == reqId }
        return activeRequestsId.remove(reqId)
    }

    /**
     * Create new request
     *
     * @param context  - Activity context
     * @param config   - request info
     * @param callback - response callback
     */
    fun newRequest(
        context: Context,
        config: HttpRequestConfig,
        callback: HttpQueueRequestCallback
    ) {
        // The id is registered before the connectivity check, so the offline path reports through
        // the same active-id check.
        activeRequestsId.add(config.id)

        // A status of 0 is treated as no connection, and the request is never sent.
        if (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_NOT_CONNECTED) {
            if (isRequestActive(config)) {
                cancelRequest(config)
                callback.onFailed(HttpQueueRequestCallback.Failed.NO_CONNECTION, Exception("No internet connection"))
            }
            return
        }

        val volleyRequest: StringUTF8Request = StringUTF8Request(
            config.method, config.url,
            Response.Listener { response ->
                if (isRequestActive(config)) {
                    cancelRequest(config)
                    callback.onSuccess(response)
                }
            },
            Response.ErrorListener { error ->
                if (isRequestActive(config)) {
                    cancelRequest(config)
                    callback.onFailed(getEnumFailedType(error), error)
                }
            }
        )
        volleyRequest.userAgent = config.userAgent
        volleyRequest.setTag(config.id)
        volleyRequest.requestParams = config.requestParams
        volleyRequest.mPriority = config.priority
        volleyRequest.setShouldCache(false) // disable cache
        // Volley takes the timeout in ms and the retry count, and lengthens the timeout by the
        // multiplier on each retry. With retriesNumber 0 there is one attempt.
        volleyRequest.setRetryPolicy(
            DefaultRetryPolicy(
                config.timeOut,
                config.retriesNumber,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        volleyReqQueue.add(volleyRequest)
    }

    // Null or any other error type falls back to VOLLEY_ERROR.
    private fun getEnumFailedType(error: VolleyError?): EnumFailedType {
        var enumFailed: EnumFailedType = HttpQueueRequestCallback.Failed.VOLLEY_ERROR
        if (error is ServerError) {
            enumFailed = HttpQueueRequestCallback.Failed.INTERNAL_SERVER_ERROR
        } else if (error is TimeoutError) {
            enumFailed = HttpQueueRequestCallback.Failed.REQUEST_TIMEOUT
        } else if (error is NoConnectionError || error is NetworkError) {
            enumFailed = HttpQueueRequestCallback.Failed.NO_CONNECTION
        }
        return enumFailed
    }

    companion object {
        private var httpReqQueue: HttpReqQueue? = null

        /**
         * Create one-time direct queue
         *
         * @param context Activity context
         * @return queue
         */
        @JvmStatic
        fun getInstance(context: Context): HttpReqQueue {
            if (httpReqQueue == null) {
                httpReqQueue = HttpReqQueue(context)
            }
            return httpReqQueue!!

        }
    }

    private val volleyReqQueue: RequestQueue
    // Ids of requests that have been sent but not yet answered, failed or cancelled.
    private val activeRequestsId: LinkedHashSet<Long> = LinkedHashSet()

    init {

        volleyReqQueue = Volley.newRequestQueue(context)
    }
}
