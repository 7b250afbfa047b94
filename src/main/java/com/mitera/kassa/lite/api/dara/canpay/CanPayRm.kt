/*
 * Sends the can-pay-online query as a POST through HttpReqQueue and turns the server's answer into
 * a Response, or into a failure report for the caller's RequestCallback. One shared instance comes
 * from getInstance and remembers its last HttpRequest, so each makeRequest cancels the previous
 * request before queuing a new one. buildConfig fixes the endpoint, method, user agent and
 * retries. The queue callback then parses the body. A status of "ok" ends in onSuccess, a server
 * refusal or malformed JSON in onFailed, and a transport failure in onError.
 */
package com.mitera.kassa.lite.api.dara.canpay

import android.content.Context
import com.android.volley.Request
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.api.finance.currency.Currency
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
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CanPayRm private constructor(): RequestManager<CanPayRd, CanPayRm.Response>() {

    /**
     * payedByDara comes from the "charged" key and leftToPay from "surcharge_amount", both in the
     * currency the server names. For example, charged 30 and surcharge_amount 70 give payedByDara
     * 30 and leftToPay 70.
     */
    data class Response(
        val partial: Boolean,
        val payedByDara: Coin,
        val leftToPay: Coin
    )

    /**
     * These failure kinds belong to this request only and travel in ReqBadResponse alongside
     * ReqBadResponse.BasicType values.
     */
    enum class BadType: EnumFailedType
    {
        BalanceNotFound, NotEnoughFonds, WrongSmsCode
    }

    /**
     * Replaced on every makeRequest and also returned to the caller; it is kept so the next call
     * can cancel it.
     */
    private var lastRequest: HttpRequest<CanPayRd>? = null

    override fun makeRequest(
        context: Context,
        allowToUseOfflineStorage: Boolean,
        requestData: CanPayRd,
        callback: RequestCallback<in Response>
    ): HttpRequest<CanPayRd>
    {
        // A new query supersedes the pending one, so callers never need to cancel the previous
        // request themselves.
        if (lastRequest != null)
            cancelRequest(context, lastRequest!!)

        val requestQueueConfig = buildConfig(context, requestData)

        // Built from the id of the queue config, before the real request is queued.
        lastRequest = HttpRequest(requestData, requestQueueConfig.id)

        // make real request
        HttpReqQueue.getInstance(context).newRequest(context, requestQueueConfig, object: HttpQueueRequestCallback {
            override fun onSuccess(response: String) {
                var json: JSONObject

                // This first try catches a body that is not JSON at all and reports JsonParseEx;
                // JSON missing an expected field is caught further down as DataJsonParseEx.
                try {
                    json = SimpleHTMLParser.stringToJson(response)
                }
                catch (e: JSONException) {
                    LOGGER.warn("Failed to request user balance, bad server Json response 1: ${response}")
                    callback.onFailed(ReqBadResponse(
                        ReqBadResponse.BasicType.JsonParseEx,
                        App.getRes().getString(R.string.buyer_balance_msg_server_error_1)
                    ))
                    return
                }

                try {
                    // The status check ignores case. If "status" or, on success, "data" is
                    // missing, get throws a JSONException that lands in the second catch.
                    val status = json.get("status").toString().lowercase()

                    if (status == "ok")
                    {
                        // parse response data
                        val data = json.getJSONObject("data")

                        // The amounts default to 0.0 and partial_pay to false when absent. The
                        // currency is required, though: getString throws when it is missing, which
                        // leads to the DataJsonParseEx path.
                        val charged = data.optDouble(JSON_KEY_CHARGED, 0.0)
                        val surcharged = data.optDouble(JSON_KEY_SURCHARGED, 0.0)
                        val partialPayment = data.optBoolean(JSON_KEY_PARTIAL_PAY, false)

                        val currencyStr = data.getString(JSON_KEY_CURRENCY)
                        val currency = Currency(currencyStr)

                        val chargedCoin = Coin(charged, currency)
                        val surchargedCoin = Coin(surcharged, currency)

                        // callback SUCCESS
                        callback.onSuccess(Response(partialPayment, chargedCoin, surchargedCoin))
                    }
                    else // some error
                    {
                        // The full description, getDescription(true), goes only to the log. The
                        // default description supplies the id checked below and the text shown to
                        // the user.
                        val apiError = ApiResponse.Error(json)
                        LOGGER.info("Failed to request user balance: ${apiError.getDescription(true).text}")
                        val error = apiError.getDescription()

                        // error 23 is still answered with a result: nothing charged, the whole sum left to pay
                        if (error.id == 23)
                        {
                            // For example, a requested sum of 100 in some currency yields
                            // Response(false, 0.0, 100), both amounts in that same currency.
                            val chargedCoin = Coin(0.0, requestData.sum.currency)
                            val surchargedCoin = requestData.sum
                            callback.onSuccess(Response(false, chargedCoin, surchargedCoin))
                            return
                        }

                        // error 2 means a wrong sms code
                        val type: EnumFailedType = if (error.id == 2) BadType.WrongSmsCode
                        else ReqBadResponse.BasicType.StatusNotOk

                        // The message is the localized template, then a space, then the server's
                        // own error text.
                        val descr =
                            "${App.getRes().getString(R.string.buyer_balance_msg_server_error_template)} ${error.text}"
                        callback.onFailed(ReqBadResponse(type, descr))
                    }
                }
                catch (e: JSONException)
                {
                    LOGGER.error("Failed to request user balance, bad server Json response 2: ${response}", e)
                    callback.onFailed(
                        ReqBadResponse(
                            ReqBadResponse.BasicType.DataJsonParseEx,
                            App.getRes().getString(R.string.buyer_balance_msg_server_error_2)
                        )
                    )
                }
            }

            // Transport failures go to callback.onError rather than onFailed, which lets callers
            // tell network problems apart from server refusals.
            override fun onFailed(failed: EnumFailedType, exception: Exception)
            {
                LOGGER.info("Failed to request user balance [$failed]: ${exception.localizedMessage}")

                // No connection and a status 500 each get their own message; every other transport
                // failure shares the generic message.
                val errorDescription = if (failed == HttpQueueRequestCallback.Failed.NO_CONNECTION)
                    App.getRes().getString(R.string.buyer_balance_msg_server_error_no_connection)
                else if (failed == HttpQueueRequestCallback.Failed.INTERNAL_SERVER_ERROR)
                    App.getRes().getString(R.string.buyer_balance_msg_server_error_response_status_500)
                else App.getRes().getString(R.string.buyer_balance_msg_server_error_volley)

                callback.onError(ReqBadResponse(failed, errorDescription))
            }
        })

        return lastRequest!!
    }

    /**
     * The URL is App.getEndpoint() with /v2/canPayOnline appended. The queue may retry a failed
     * request twice.
     */
    override fun buildConfig(context: Context, requestable: CanPayRd): HttpRequestConfig
    {
        val requestQueueConfig = HttpRequestConfig(requestable)
        requestQueueConfig.url                  = App.getEndpoint() + "/v2/canPayOnline"
        requestQueueConfig.method               = Request.Method.POST
        requestQueueConfig.userAgent            = HttpRequestConfig.daraApiUserAgent(context)
        requestQueueConfig.retriesNumber        = 2

        return requestQueueConfig
    }

    companion object {

        @JvmStatic
        fun getInstance(): CanPayRm
        {
            // The instance is created on the first call. Every later call returns that same
            // instance together with its lastRequest.
            if (requestManager == null)
                requestManager = CanPayRm()

            return requestManager!!
        }

        private var requestManager: CanPayRm? = null
        private val LOGGER: Logger = LoggerFactory.getLogger(CanPayRm::class.java)

        /**
         * These keys are read from the "data" object of a successful response.
         */
        private const val JSON_KEY_CHARGED = "charged"
        private const val JSON_KEY_CURRENCY = "currency"
        private const val JSON_KEY_PARTIAL_PAY = "partial_pay"
        private const val JSON_KEY_SURCHARGED = "surcharge_amount"
    }
}
