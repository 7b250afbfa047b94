/*
 * Asks the server for the newest app version code and delivers it through a RequestCallback. The
 * request is configured as a POST to the endpoint from App plus "/v2/app/updates" and sent through
 * the shared HttpReqQueue. The raw response is turned into JSON, and the code of the first element
 * of its data array goes to onSuccess. JSON and status problems go to onFailed with a BasicType,
 * while failures reported by the queue go to onError with their EnumFailedType. The returned
 * HttpRequest pairs the request data with the queued config's ID.
 */
package com.mitera.kassa.lite.app.update

import android.content.Context

import com.android.volley.Request
import com.mitera.kassa.lite.api.server.response.ApiResponse
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.network.request.EnumFailedType
import com.mitera.kassa.lite.network.request.HttpRequest
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.SimpleHTMLParser
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.network.request.manager.RequestManager
import com.mitera.kassa.lite.network.request.queue.HttpQueueRequestCallback
import com.mitera.kassa.lite.network.request.queue.HttpReqQueue
import com.mitera.kassa.lite.network.request.queue.HttpRequestConfig
import com.mitera.kassa.lite.network.request.queue.RequestData

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * The private constructor leaves getInstance as the only way to obtain an instance, which it
 * creates on first use.
 */
internal class UpdateWatcherReqManager private constructor(): RequestManager<RequestData, Int>() {

    companion object {

        private val LOGGER = LoggerFactory.getLogger(UpdateWatcherReqManager::class.java)

        private var requestManager: UpdateWatcherReqManager? = null

        @JvmStatic
        fun getInstance(): UpdateWatcherReqManager {
            if(requestManager == null)
                requestManager = UpdateWatcherReqManager()

            return requestManager!!
        }
    }

    override fun makeRequest(context: Context, allowToUseOfflineStorage: Boolean,
                             requestData: RequestData, callback: RequestCallback<in Int>): HttpRequest<RequestData> {

        // The config carries the request data, URL and method handed to the queue.
        val config = buildConfig(context, requestData)

        HttpReqQueue.getInstance(context).newRequest(context, config, object: HttpQueueRequestCallback {

            override fun onSuccess(response: String) {
                // A response that cannot be turned into JSON ends here with JsonParseEx and no
                // further reading.
                val jsonResponse = try {
                    SimpleHTMLParser.stringToJson(response)
                } catch(e: JSONException) {
                    callback.onFailed(ReqBadResponse(ReqBadResponse.BasicType.JsonParseEx, e.localizedMessage))
                    return
                }

                // Only an OK status is read further. Any other status reports the whole JSON as
                // StatusNotOk. A JSON lacking the status, data or code field fails as
                // DataJsonParseEx.
                try {
                    if(ApiResponse.parseStatus(
                            jsonResponse.getString("status")) == ApiResponse.Status.OK) {

                        // Only the first element of data is read; for data [{"code": 7}, ...]
                        // onSuccess gets 7.
                        val dataArr = jsonResponse.getJSONArray("data")
                        // An OK response with an empty data array is reported as JsonParseEx
                        // rather than as missing data.
                        if(dataArr.length() > 0) {
                            val newVersion = dataArr.get(0) as JSONObject
                            callback.onSuccess(newVersion.getInt("code"))
                        } else {
                            LOGGER.warn("App update check failed: bad server response:$response")
                            callback.onFailed(ReqBadResponse(ReqBadResponse.BasicType.JsonParseEx, "Cannot parse new version"))
                        }

                    } else {
                        callback.onFailed(ReqBadResponse(ReqBadResponse.BasicType.StatusNotOk, jsonResponse.toString()))
                    }
                } catch(e: JSONException) {
                    callback.onFailed(ReqBadResponse(ReqBadResponse.BasicType.DataJsonParseEx, e.localizedMessage))
                }
            }

            // Failures reported by the queue go to onError, not onFailed, keeping their failure
            // type; a null exception message becomes an empty string.
            override fun onFailed(failed: EnumFailedType, exception: Exception) {
                LOGGER.warn("App update check failed[$failed]: ${exception.localizedMessage}")
                callback.onError(ReqBadResponse(failed, exception.localizedMessage ?: ""))
            }
        })

        // config.id ties the returned HttpRequest to the request placed in the queue.
        return HttpRequest(requestData, config.id)
    }

    override fun buildConfig(context: Context, requestable: RequestData): HttpRequestConfig {
        val config = HttpRequestConfig(requestable)

        // The path is appended to whatever endpoint App currently returns, so the endpoint should
        // not end with a slash.
        config.url = App.getEndpoint() + "/v2/app/updates"
        config.method = Request.Method.POST

        return config
    }
}
