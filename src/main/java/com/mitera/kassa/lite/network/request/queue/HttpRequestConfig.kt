package com.mitera.kassa.lite.network.request.queue

import android.content.Context
import com.android.volley.Request
import com.mitera.kassa.lite.app.update.UpdateWatcher
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class HttpRequestConfig {

    /**
     * Serves as the Volley tag and the active-request key, so configs with equal ids share
     * cancellation; [newId] gives each config an id of its own.
     */
    var id: Long = 0

    /*
     * full url
     * */
    var url = ""

    /*
     * Max request pending time
     * */
    var timeOut = TimeUnit.SECONDS.toMillis(60).toInt() //milliseconds

    /*
     * How many times retry of request sending
     * */
    var retriesNumber = 0
    /*
     * request methods:
     *      Request.Method.POST
     *      Request.Method.GET
     * */
    var method = Request.Method.GET
    var priority = Request.Priority.NORMAL
    var requestParams: Map<String, String> = emptyMap()
    var userAgent: String = ""

    constructor(requestData: RequestData) {
        id = newId()
        // Only the params come from requestData. The url, method and other fields must be set
        // afterwards.
        requestParams = requestData.getRequestParams()
    }

    /**
     * @param requestData Request data object
     * @param id          Request id
     */
    constructor(requestData: RequestData, id: Long) {
        this.id = id
        requestParams = requestData.getRequestParams()
    }

    override fun toString(): String {
        return "HttpRequestConfig(url='" + url + "', timeOut=" + timeOut +
                ", method=" + method +
                ", priority=" + priority +
                ", requestParams=" + requestParams +
                ", userAgent=" + userAgent + ')'
    }

    companion object {
        private val lastId = AtomicLong()

        /** The current time in ms, or one more than the last id given, so no two ids are equal. */
        @JvmStatic
        fun newId(): Long = lastId.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }

        /**
         * DaraApi User Agent
         *
         * @param context base context
         * @return user agent string
         */
        fun daraApiUserAgent(context: Context): String {
            val instance = UpdateWatcher.getInstance()
            // Produces "KassaLite/<versionCode> (VersionName:<versionName>)".
            return "KassaLite/" + instance
                .getCurrentVersionCode(context) +
                    " (VersionName:" + instance.getCurrentVersionName(
                context
            ) + ')'
        }
    }
}
