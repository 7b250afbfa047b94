/*
 * Fetches the shop's main and bonus balance states from the server and hands them to a
 * RequestCallback as a ShopBalanceState. makeRequest cancels any earlier request still held in
 * lastRequest, builds a POST config with buildConfig and queues it on HttpReqQueue; the queue
 * callback then parses the reply. A parse failure or a non-ok status goes to callback.onFailed,
 * while failures reported by the queue go to callback.onError. The single instance is reached
 * through getInstance.
 */
package com.mitera.kassa.lite.api.dara.balance.shop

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
import com.mitera.kassa.lite.network.request.queue.RequestData

import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

class ShopBalanceStateReqManager private constructor()
    : RequestManager<ShopBalanceStateReqManager.ReqData, ShopBalanceState>() {

    /**
     * Keeps the latest issued request, so a newer makeRequest call cancels it before issuing its
     * own.
     */
    private var lastRequest: HttpRequest<ReqData>? = null

    override fun makeRequest(
        context: Context,
        allowToUseOfflineStorage: Boolean,
        requestData: ReqData,
        callback: RequestCallback<in ShopBalanceState>
    ): HttpRequest<ReqData> {

        lastRequest?.let {
            cancelRequest(context, it)
        }

        val config = buildConfig(context, requestData)
        // lastRequest is set before queueing, so the value returned at the end is the request just
        // issued.
        lastRequest = HttpRequest(requestData, config.id)

        HttpReqQueue.getInstance(context).newRequest(
            context,
            config,
            object : HttpQueueRequestCallback {

                override fun onSuccess(response: String) {
                    // An unparseable body fails with JsonParseEx and returns early, so the status
                    // check below only ever sees a parsed object.
                    val responseJson: JSONObject = try {
                        SimpleHTMLParser.stringToJson(response)
                    } catch (e: JSONException) {
                        LOGGER.warn("Failed to request shop balance state, " +
                                "bad server Json response 1: $response")

                        callback.onFailed(ReqBadResponse(
                            ReqBadResponse.BasicType.JsonParseEx,
                            App.getRes().getString(R.string.shop_balance_msg_server_error_1)
                        ))
                        return
                    }

                    try {

                        // The status is turned into text and lowercased, so "OK" and "ok" both
                        // pass; a missing status key throws JSONException, which is caught below.
                        val status: String = "${responseJson["status"]}".lowercase()

                        if (status == "ok") {

                            val data = responseJson.getJSONArray("data")
                            val size = data.length()

                            val balanceState: ShopBalanceState = ShopBalanceState()

                            // Entries are matched by accountId: 5 fills the main state, 1 fills
                            // the bonus state, other ids are skipped, and a repeated id keeps its
                            // last entry. An account absent from the array stays Coin.NULL, and an
                            // empty array gives an empty range here, so the callback gets two
                            // Coin.NULL states.
                            for (i in 0..(size - 1)) {
                                val dataItemJson = data.getJSONObject(i)

                                // getInt throws when accountId is missing, which aborts the whole
                                // parse into the DataJsonParseEx branch.
                                when (dataItemJson.getInt("accountId")) {
                                    BONUS_BALANCE_ACC_ID -> {
                                        balanceState.bonusState = getBalance(dataItemJson)
                                    }
                                    MAIN_BALANCE_ACC_ID -> {
                                        balanceState.mainState = getBalance(dataItemJson)
                                    }
                                }

                            } //-|for
                            callback.onSuccess(balanceState)

                        } else {
                            // The log gets getDescription(true), while the message passed to the
                            // callback uses the default getDescription().
                            val error: ApiResponse.Error = ApiResponse.Error(responseJson)

                            LOGGER.info("Failed to request shop balance state: " +
                                    error.getDescription(true).text)

                            callback.onFailed(ReqBadResponse(
                                ReqBadResponse.BasicType.StatusNotOk,
                                error.getDescription().text
                            ))
                        }

                    } catch (e: JSONException) {
                        LOGGER.error("Failed to request user balance, " +
                                "bad server Json response 2: $response", e)

                        callback.onFailed(ReqBadResponse(
                            ReqBadResponse.BasicType.DataJsonParseEx,
                            App.getRes().getString(R.string.shop_balance_msg_server_error_1)
                        ))
                    }
                }




                // Unlike a missing accountId, a missing or malformed state or currency only turns
                // that one entry into Coin.NULL instead of failing the request.
                private fun getBalance(balObjJson: JSONObject): Coin {
                    try {
                        val stateValue = balObjJson.getDouble("state")
                        val currency = balObjJson.getString("currency")

                        return Coin(stateValue, Currency(currency))

                    }catch (e: JSONException) {
                        return Coin.NULL
                    }
                }



                override fun onFailed(failed: EnumFailedType, exception: Exception) {


                    LOGGER.info("Failed to request shop balance [$failed]: " +
                            "${exception.localizedMessage}"
                    )

                    // Only no-connection and server-500 failures get their own message; every
                    // other failure type shares the generic one.
                    val errMsg = when (failed) {
                        HttpQueueRequestCallback.Failed.NO_CONNECTION -> App.getRes().getString(
                            R.string.shop_balance_msg_server_error_no_connection
                        )
                        HttpQueueRequestCallback.Failed.INTERNAL_SERVER_ERROR -> App.getRes().getString(
                            R.string.shop_balance_msg_server_error_response_status_500
                        )

                        else -> App.getRes().getString(R.string.shop_balance_msg_server_error_volley)
                    }

                    // Queue failures go to onError, which keeps them apart from the onFailed path
                    // used for bad or non-ok responses.
                    callback.onError(ReqBadResponse(failed, errMsg))
                }
            }
        )

        return lastRequest!!
    }



    override fun buildConfig(
        context: Context,
        requestable: ReqData
    ): HttpRequestConfig {
        // POSTs to the app endpoint plus /v2/balanceState with a 30-second timeout (30000 ms) and
        // 2 retries.
        val config = HttpRequestConfig(requestable).apply {
            url = App.getEndpoint() + "/v2/balanceState"
            method = Request.Method.POST
            timeOut = TimeUnit.SECONDS.toMillis(30).toInt()
            userAgent = HttpRequestConfig.daraApiUserAgent(context)
            retriesNumber = 2
        }

        return config
    }



    /*_________________________________ Request Data _________________________________*/

    data class ReqData(private val sellerKey: String) : RequestData {
        /**
         * The seller key is sent as the token request parameter.
         */
        override fun getRequestParams(): Map<String, String> =
            mapOf(Pair("token", sellerKey))
    }


    companion object {
        private val LOGGER = LoggerFactory.getLogger(ShopBalanceStateReqManager::class.java)

        private const val MAIN_BALANCE_ACC_ID = 5
        private const val BONUS_BALANCE_ACC_ID = 1

        // Singleton
        private var requestManager: ShopBalanceStateReqManager? = null
        /**
         * Creates the instance on first call and returns the same one afterwards; the constructor
         * is private, so this is the only way to get one.
         */
        @JvmStatic fun getInstance(): ShopBalanceStateReqManager {
            if (requestManager == null) {
                requestManager = ShopBalanceStateReqManager()
            }
            return requestManager!!
        }
    }
}
