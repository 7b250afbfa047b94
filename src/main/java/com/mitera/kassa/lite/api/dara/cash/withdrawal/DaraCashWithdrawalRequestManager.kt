/*
 * Sends a filled cash withdrawal payload as a POST to the /v2/cash endpoint and reports the
 * outcome both to the caller's RequestCallback and to the Chronicler history. makeRequest records
 * the operation as IN_PROGRESS and queues it through HttpReqQueue with the config from
 * buildConfig. The queue callback then moves the same chronicle object to SUCCESS, SERVER_ERROR or
 * CONNECTION_ERROR, each with a localized message. Replies that cannot be parsed or that carry an
 * error status go to callback.onFailed, transport failures go to callback.onError, and a success
 * gives onSuccess(true). One shared instance is handed out by getInstance.
 */
package com.mitera.kassa.lite.api.dara.cash.withdrawal

import android.content.Context

import com.android.volley.Request
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.server.response.ApiResponse
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.dara.history.chronicler.`object`.CashWithdrawalChrObj
import com.mitera.kassa.lite.network.request.EnumFailedType
import com.mitera.kassa.lite.network.request.HttpRequest
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.SimpleHTMLParser
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.network.request.manager.RequestManager
import com.mitera.kassa.lite.network.request.queue.HttpQueueRequestCallback
import com.mitera.kassa.lite.network.request.queue.HttpReqQueue
import com.mitera.kassa.lite.network.request.queue.HttpRequestConfig

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The private constructor leaves getInstance as the only way to get the manager.
 */
class DaraCashWithdrawalRequestManager private constructor() : RequestManager<DaraCashWithdrawalPayload, Boolean>() {

    /**
     * Maps the reply to Ok or Error by its status field. An OK reply must also hold a data object:
     * getJSONObject throws JSONException when it is missing, and its value is thrown away. A
     * missing status throws in the same way.
     */
    @Throws(JSONException::class)
    private fun parseCorrectJson(json: JSONObject): ApiResponse {
        return when (ApiResponse.parseStatus(json.getString("status"))) {
            ApiResponse.Status.OK -> {
                val ok = ApiResponse.Ok()
                json.getJSONObject("data")
                ok
            }
            else -> {
                ApiResponse.Error(json)
            }
        }
    }

    /**
     * The chronicle entry is written as IN_PROGRESS before the request is queued, so each later
     * callback branch only updates that same entry.
     */
    override fun makeRequest(
        context: Context,
        allowToUseOfflineStorage: Boolean,
        requestData: DaraCashWithdrawalPayload,
        callback: RequestCallback<in Boolean>
    ): HttpRequest<DaraCashWithdrawalPayload> {
        val httpReqConfig: HttpRequestConfig = buildConfig(context, requestData)

        // The request takes the config id; the chronicle object wraps this request, which is also
        // what the method returns.
        val request = HttpRequest(requestData, httpReqConfig.id)
        val cwch: CashWithdrawalChrObj =
            CashWithdrawalChrObj(
                request
            )
        Chronicler.getInstance(context).addOrUpdate(cwch, ChronicleObject.State.IN_PROGRESS)

        HttpReqQueue.getInstance(context).newRequest(
            context, httpReqConfig,
            object :
                HttpQueueRequestCallback {
                override fun onSuccess(response: String) {
                    val responseJson: JSONObject
                    // First stage: the raw body must turn into JSON. If it does not, the history
                    // gets the first server error message, the caller gets onFailed with
                    // JsonParseEx, and the return stops any further handling.
                    responseJson = try {
                        SimpleHTMLParser.stringToJson(response)
                    } catch (e: JSONException) {
                        LOGGER.warn("DARA-Cash Withdrawal failed, bad server Json response: $response")
                        cwch.errorStatusMessage = App.getRes().getString(R.string.cash_withdrawal_msg_server_error_1)
                        Chronicler.getInstance(context).addOrUpdate(cwch, ChronicleObject.State.SERVER_ERROR)
                        callback.onFailed(ReqBadResponse(ReqBadResponse.BasicType.JsonParseEx, cwch.errorStatusMessage))
                        return
                    }

                    // Second stage: a JSONException here comes from parseCorrectJson, for example
                    // an OK status with no data object. It is reported as DataJsonParseEx with the
                    // second server error message.
                    try {
                        val apiResponse = parseCorrectJson(responseJson)
                        when (apiResponse.isOk()) {
                            true -> {
                                Chronicler.getInstance(context).addOrUpdate(cwch, ChronicleObject.State.SUCCESS)
                                callback.onSuccess(true)
                            }
                            else -> {
                                // The cast holds because parseCorrectJson returns Error for every
                                // status that is not OK.
                                val errorResponse = apiResponse as ApiResponse.Error
                                LOGGER.info(
                                    "DARA-Cash Withdrawal failed: " + errorResponse.getDescription(
                                        true
                                    ).text
                                )
                                val dErr = errorResponse.getDescription()
                                val msg =
                                    App.getRes().getString(R.string.cash_withdrawal_msg_server_error_template)
                                // The history and the caller get the texts joined in different
                                // ways: with template T and description D, the chronicle shows "T
                                // (D)" while ReqBadResponse gets "T D".
                                cwch.errorStatusMessage = msg + " (" + dErr.text + ")"
                                Chronicler.getInstance(context).addOrUpdate(cwch, ChronicleObject.State.SERVER_ERROR)
                                callback.onFailed(ReqBadResponse(ReqBadResponse.BasicType.ProcessError, msg + " " + dErr.text))
                            }
                        }
                    } catch (e: JSONException) {
                        LOGGER.error("DARA-Cash Withdrawal failed, cannot parse server response 2:\n$response", e)
                        cwch.errorStatusMessage = App.getRes().getString(R.string.cash_withdrawal_msg_server_error_2)
                        Chronicler.getInstance(context).addOrUpdate(cwch, ChronicleObject.State.SERVER_ERROR)
                        callback.onFailed(ReqBadResponse(ReqBadResponse.BasicType.DataJsonParseEx, cwch.errorStatusMessage))
                    }
                }

                // These failures come from the queue itself, not from the reply body, so they go
                // to callback.onError rather than onFailed and are recorded as CONNECTION_ERROR.
                override fun onFailed(failed: EnumFailedType, exception: Exception) {
                    LOGGER.info("DARA-Cash Withdrawal failed [$failed]: " + exception.localizedMessage)
                    var err: String? = null
                    // Server error 500, no connection and timeout each get their own message, and
                    // any other failure type falls back to the generic volley message, so err is
                    // always set before use.
                    when (failed) {
                        HttpQueueRequestCallback.Failed.INTERNAL_SERVER_ERROR -> {
                            err = App.getRes().getString(R.string.cash_withdrawal_msg_server_error_response_status_500)
                        }
                        HttpQueueRequestCallback.Failed.NO_CONNECTION -> {
                            err = App.getRes().getString(R.string.cash_withdrawal_msg_server_error_no_connection)
                        }
                        HttpQueueRequestCallback.Failed.REQUEST_TIMEOUT ->{
                            err = App.getRes().getString(R.string.cash_withdrawal_msg_server_error_timeout)
                        }
                        else -> {
                            err = App.getRes().getString(R.string.cash_withdrawal_msg_server_error_volley)
                        }
                    }
                    cwch.errorStatusMessage = err
                    Chronicler.getInstance(context).addOrUpdate(cwch, ChronicleObject.State.CONNECTION_ERROR)
                    callback.onError(ReqBadResponse(failed, err))
                }
            })
        return request
    }

    override fun buildConfig(context: Context, requestable: DaraCashWithdrawalPayload): HttpRequestConfig {
        val httpReqConfig = HttpRequestConfig(requestable)
        // The path is appended to App.getEndpoint() as it is, so an endpoint E gives E/v2/cash.
        httpReqConfig.url = App.getEndpoint() + "/v2/cash"
        httpReqConfig.method = Request.Method.POST
        httpReqConfig.userAgent = HttpRequestConfig.daraApiUserAgent(context)
        return httpReqConfig
    }

    companion object {
        private var requestManager: DaraCashWithdrawalRequestManager? = null
        private val LOGGER: Logger = LoggerFactory.getLogger(DaraCashWithdrawalRequestManager::class.java)

        /**
         * Creates the instance on the first call and returns that same instance on every later
         * call.
         */
        @JvmStatic
        fun getInstance(): DaraCashWithdrawalRequestManager {
            if (requestManager == null) {
                requestManager = DaraCashWithdrawalRequestManager()
            }
            // requestManager is a mutable property, so Kotlin cannot smart-cast it after the null
            // check; the elvis gives the non-null return type.
            return requestManager ?: throw NullPointerException()
        }
    }
}
