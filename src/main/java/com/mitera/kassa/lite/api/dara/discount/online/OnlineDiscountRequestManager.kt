/*
 * Sends an online discount sale to the server as a POST request through HttpReqQueue, then turns
 * the reply into an ApiResponse. makeRequest builds the config, marks the chronicle entry
 * IN_PROGRESS, calls onRequestStart and queues the request. An anonymous HttpQueueRequestCallback
 * then reports the outcome three ways: to the caller's RequestCallback, to the Chronicler history
 * and to the RequestManager hooks. Replies that fail as 500, no connection or timeout store the
 * payload in offline storage and check the repeater when allowed. A parsed reply can also trigger
 * a retry of stored requests, depending on a preference.
 */
package com.mitera.kassa.lite.api.dara.discount.online

import android.content.Context

import com.android.volley.Request
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.Shop
import com.mitera.kassa.lite.api.dara.discount.online.repeater.SaleOfflineReqRepeater
import com.mitera.kassa.lite.api.server.response.ApiResponse
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.dara.history.chronicler.`object`.OnlineDiscountChrObj
import com.mitera.kassa.lite.network.request.EnumFailedType
import com.mitera.kassa.lite.network.request.HttpRequest
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.SimpleHTMLParser
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.network.request.manager.RequestManager
import com.mitera.kassa.lite.network.request.offline.storage.ReqOfflineStorage
import com.mitera.kassa.lite.network.request.queue.HttpQueueRequestCallback
import com.mitera.kassa.lite.network.request.queue.HttpReqQueue
import com.mitera.kassa.lite.network.request.queue.HttpRequestConfig
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The constructor is private, so instances come only from getInstance in the companion object.
 */
class OnlineDiscountRequestManager private constructor() : RequestManager<DaraOnlineDiscount, ApiResponse>() {

    /**
     * Returns the same OnlineDiscountReqOfflineStorage singleton that makeRequest uses to queue
     * failed sales and retry stored ones.
     */
    override fun getOfflineStorage(context: Context): ReqOfflineStorage<DaraOnlineDiscount>? {
        return OnlineDiscountReqOfflineStorage.getInstance(context)
    }

    /**
     * Only status OK builds a ResponseOk from the "data" object; every other parsed status wraps
     * the whole JSON in ApiResponse.Error. A missing "status" or "data" key throws JSONException,
     * which the second catch in onSuccess handles.
     */
    @Throws(JSONException::class)
    private fun parseCorrectJson(json: JSONObject): ApiResponse {
        val response: DaraOnlineDiscount.ResponseOk

        val status = ApiResponse.parseStatus(json.getString("status"))

        when (status) {
            ApiResponse.Status.OK -> {
                response = DaraOnlineDiscount.ResponseOk()
                val data = json.getJSONObject("data")

                // "unregistered" is optional: if it is absent or not a boolean, the field keeps
                // its default value.
                try {
                    response.unregisteredCard = data.getBoolean("unregistered")
                } catch (e: JSONException) {
                }

                // The shop's bonus balance is updated only when "balanceState" parses as a double,
                // because a throwing getDouble skips the update call in the same try block.
                try {
                    response.balanceState = data.getDouble("balanceState")
                    Shop.getInstance().updateBonusBalanceState(response.balanceState)
                } catch (e: JSONException) {
                }

                return response
            }
            else -> {
                return ApiResponse.Error(json)
            }
        }
    }

    override fun makeRequest(context: Context,
                             allowToUseOfflineStorage: Boolean,
                             payload: DaraOnlineDiscount,
                             callback: RequestCallback<in ApiResponse>): HttpRequest<DaraOnlineDiscount> {
        // buildConfig uses payload.transactionId as the config id, so the returned HttpRequest
        // carries that same id.
        val config = buildConfig(context, payload)
        val request = HttpRequest(payload, config.id)
        val chrObject = OnlineDiscountChrObj(request)

        val httpQueueCallback = object : HttpQueueRequestCallback {

            override fun onSuccess(response: String) {
                val json: JSONObject
                // A body that cannot become JSON is reported as JsonParseEx with the first error
                // message. The chronicle entry is set to SERVER_ERROR and onRequestError is
                // called. The early return skips the retry of stored requests.
                try {
                    json = SimpleHTMLParser.stringToJson(response)
                } catch (e: JSONException) {
                    val message = App.getRes().getString(R.string.online_discount_msg_server_error_1)
                    LOGGER.error("Sale request error, bad server Json response 1:\n$response",
                            e)
                    callback.onFailed(ReqBadResponse(ReqBadResponse.BasicType.JsonParseEx, message))

                    val chrMessage = App.getRes().getString(R.string.online_discount_chronicle_msg_server_error_1)
                    chrObject.errorStatusMessage = chrMessage
                    Chronicler.getInstance(context).addOrUpdate(chrObject,
                            ChronicleObject.State.SERVER_ERROR
                    )

                    onRequestError(request, message)
                    return
                }

                try {
                    // The parsed result is stored on the payload before it is checked, so the
                    // payload keeps the server reply whether it is OK or an error.
                    payload.response = parseCorrectJson(json)

                    val responseData = payload.response
                            ?: throw JSONException("Response must exist since some version..")

                    if (responseData.status === ApiResponse.Status.OK) {
                        LOGGER.info("Sale '" + payload.buildUserDescription() + "' success")

                        Chronicler.getInstance(context).addOrUpdate(chrObject,
                                ChronicleObject.State.SUCCESS
                        )

                        onRequestSuccess(request, responseData)
                        callback.onSuccess(responseData)
                    } else {
                        // This cast holds because parseCorrectJson returns ApiResponse.Error for
                        // every status other than OK.
                        val errorApiResponse = payload.response as ApiResponse.Error
                        LOGGER.info("Sale '" + payload.buildUserDescription() + "' response failed " + errorApiResponse.getDescription(true).text)

                        val description = errorApiResponse.getDescription().text

                        chrObject.errorStatusMessage = description
                        Chronicler.getInstance(context).addOrUpdate(chrObject,
                                ChronicleObject.State.SERVER_ERROR
                        )

                        // A non-OK status counts as a failed request, not an error. It goes to
                        // onFailed and is never put into offline storage.
                        onRequestFailed(request, responseData)
                        callback.onFailed(ReqBadResponse(ReqBadResponse.BasicType.StatusNotOk, description))
                    }

                    // Runs after any parsed reply, OK or not. Stored sales are retried only when
                    // the "auto_repeat_sale_requests" preference is true and this call allows
                    // offline storage.
                    if (PreferencesStorageExplorer.getInstance(context)
                                    .getBoolean("auto_repeat_sale_requests", false)
                            && allowToUseOfflineStorage) {
                        OnlineDiscountReqOfflineStorage.getInstance(context).retryOfflineStorageRequests(context)
                    }
                } catch (e: JSONException) {
                    val message = App.getRes().getString(R.string.online_discount_msg_server_error_2)
                    LOGGER.error("Sale request error, cannot parse server response 2:\n$response", e)
                    callback.onFailed(ReqBadResponse(ReqBadResponse.BasicType.JsonParseEx, message))

                    val chrMessage = App.getRes().getString(R.string.online_discount_chronicle_msg_server_error_2)
                    chrObject.errorStatusMessage = chrMessage
                    Chronicler.getInstance(context).addOrUpdate(chrObject,
                            ChronicleObject.State.SERVER_ERROR
                    )

                    onRequestError(request, message)
                    return
                }

            }

            override fun onFailed(failed: EnumFailedType,
                                  exception: Exception) {

                LOGGER.info("Sale '" + payload.buildUserDescription() + "' request error[" + failed + "]: " + exception.localizedMessage)

                val errMsg = getFailedMsg(failed)

                chrObject.errorStatusMessage = errMsg

                // Only INTERNAL_SERVER_ERROR, NO_CONNECTION and REQUEST_TIMEOUT count as
                // connection problems. They are logged as CONNECTION_ERROR and reach
                // callback.onError. Every other failure type becomes SERVER_ERROR and
                // callback.onFailed, with no offline queuing.
                if (failed === HttpQueueRequestCallback.Failed.INTERNAL_SERVER_ERROR
                        || failed === HttpQueueRequestCallback.Failed.NO_CONNECTION
                        || failed === HttpQueueRequestCallback.Failed.REQUEST_TIMEOUT) {
                    // When the caller disallows offline storage, the payload is not stored, but
                    // the CONNECTION_ERROR entry and onError still follow.
                    if (allowToUseOfflineStorage) {
                        OnlineDiscountReqOfflineStorage.getInstance(context).putToQueue(payload)
                        SaleOfflineReqRepeater(context).checkRepeater()
                    }

                    Chronicler.getInstance(context)
                            .addOrUpdate(chrObject,
                                    ChronicleObject.State.CONNECTION_ERROR
                            )

                    callback.onError(ReqBadResponse(failed, errMsg))

                } else {
                    Chronicler.getInstance(context)
                            .addOrUpdate(chrObject,
                                    ChronicleObject.State.SERVER_ERROR
                            )

                    callback.onFailed(ReqBadResponse(failed, errMsg))
                }
            }
        }

        LOGGER.info("Sending API:Payment transaction request [" + payload.buildUserDescription() + "] ... ")

        // The chronicle entry and onRequestStart are set before the request is queued. Later
        // addOrUpdate calls from httpQueueCallback then change the state of this same chrObject.
        Chronicler.getInstance(context).addOrUpdate(chrObject, ChronicleObject.State.IN_PROGRESS)
        onRequestStart(request)
        HttpReqQueue.getInstance(context).newRequest(context, config, httpQueueCallback)

        // The outcome is never returned here; it reaches the caller only through callback.
        return request
    }

    /**
     * Maps a failure type to a user message, for example REQUEST_TIMEOUT gives the timeout string.
     * Any type other than the three listed falls back to the generic volley message.
     */
    private fun getFailedMsg(failed: EnumFailedType): String {
        return if (failed === HttpQueueRequestCallback.Failed.INTERNAL_SERVER_ERROR) {
            App.getRes().getString(R.string.online_discount_msg_server_error_response_status_500)
        } else if (failed === HttpQueueRequestCallback.Failed.NO_CONNECTION) {
            App.getRes().getString(R.string.online_discount_msg_server_error_no_connection)
        } else if (failed === HttpQueueRequestCallback.Failed.REQUEST_TIMEOUT) {
            App.getRes().getString(R.string.online_discount_msg_server_error_timeout)
        } else {
            App.getRes().getString(R.string.online_discount_msg_server_error_volley)
        }
    }

    override fun buildConfig(context: Context, payload: DaraOnlineDiscount): HttpRequestConfig {
        // The payload's transactionId becomes the config id, which makeRequest passes on to
        // HttpRequest.
        val config = HttpRequestConfig(payload, payload.transactionId)
        // The path is appended to whatever App.getEndpoint() returns, so an endpoint E gives E
        // followed by "/v2/sale".
        config.url = App.getEndpoint() + "/v2/sale"
        config.userAgent = HttpRequestConfig.daraApiUserAgent(context)
        config.method = Request.Method.POST

        return config
    }

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(OnlineDiscountRequestManager::class.java)
        /**
         * Stays null until the first getInstance call creates the single manager.
         */
        private var requestManager: OnlineDiscountRequestManager? = null

        /**
         * Creates the manager on the first call; later calls return that same instance.
         */
        @JvmStatic
        fun getInstance(): OnlineDiscountRequestManager {
            if (requestManager == null) {
                requestManager = OnlineDiscountRequestManager()
            }

            return requestManager!!
        }
    }

}
