/*
 * Fetches the exchange-rate table over HTTP and turns it into ExchangeRate objects for a
 * RequestCallback. getInstance lazily creates one shared manager. makeRequest builds a config
 * through buildConfig, hands it to the shared HttpReqQueue, and returns at once with an
 * HttpRequest tagged by the config id. The result arrives later through the queue callback: a
 * response body is parsed by parseData and passed to onSuccess, a malformed body is reported
 * through onFailed, and a transport failure through onError.
 */
package com.mitera.kassa.lite.api.finance.currency.exchange.rate

import android.content.Context

import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.network.request.EnumFailedType
import com.mitera.kassa.lite.network.request.HttpRequest
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.network.request.manager.RequestManager
import com.mitera.kassa.lite.network.request.queue.HttpQueueRequestCallback
import com.mitera.kassa.lite.network.request.queue.HttpReqQueue
import com.mitera.kassa.lite.network.request.queue.HttpRequestConfig
import com.mitera.kassa.lite.network.request.queue.RequestData

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ApiExchangeRateRequestManager private constructor() : RequestManager<RequestData, List<ExchangeRate>>() {
    companion object {
        @JvmStatic
        fun getInstance(): ApiExchangeRateRequestManager {
            // Created on the first call and returned unchanged on every later call.
            if (exchangeRateRequestManager == null) exchangeRateRequestManager = ApiExchangeRateRequestManager()
            return exchangeRateRequestManager!!
        }

        private const val URL = "https://api.cashdesk.example/v2/currency/rate"
        private const val RETRIES_NUMBER = 2
        private var exchangeRateRequestManager: ApiExchangeRateRequestManager? = null
        private val LOGGER: Logger = LoggerFactory.getLogger(ApiExchangeRateRequestManager::class.java)
    }

    override fun makeRequest(context: Context, allowToUseOfflineStorage: Boolean, requestData: RequestData, callback: RequestCallback<in List<ExchangeRate>>): HttpRequest<RequestData> {
        val config: HttpRequestConfig = buildConfig(context, requestData)
        val queue: HttpReqQueue = HttpReqQueue.getInstance(context)
        queue.newRequest(context, config, object : HttpQueueRequestCallback {
            override fun onSuccess(response: String) {
                try {
                    val jsonObj = JSONObject(response)
                    // Any JSONException from parseData rejects the whole table rather than one
                    // entry, for example a missing data array or one entry without name or rate.
                    callback.onSuccess(parseData(jsonObj))
                } catch (e: JSONException) {
                    // Parse problems are reported through onFailed with the DataJsonParseEx type.
                    callback.onFailed(ReqBadResponse(
                        ReqBadResponse.BasicType.DataJsonParseEx, "Failed to parse currency rate table"))
                }
            }

            override fun onFailed(failed: EnumFailedType, exception: Exception) {
                // Queue failures go to onError instead and keep the failure type from the queue; a
                // null message becomes an empty string.
                callback.onError(ReqBadResponse(failed, exception.localizedMessage ?: ""))
            }
        })
        // Returned before any response arrives; config.id links this handle to the queued request.
        return HttpRequest(requestData, config.id)
    }

    override fun buildConfig(context: Context, requestable: RequestData): HttpRequestConfig {
        val config = HttpRequestConfig(requestable)
        // The system property kassa.rate.url, when set, replaces the built-in endpoint.
        config.url = System.getProperty("kassa.rate.url", URL)
        // Retry count handed to the queue along with the url.
        config.retriesNumber = RETRIES_NUMBER
        return config
    }

    @Throws(JSONException::class)
    private fun parseData(jsonObj: JSONObject): List<ExchangeRate> {
        val list: MutableList<ExchangeRate> = ArrayList<ExchangeRate>()
        // Expects a top-level data array whose entries each hold a string name and a numeric rate.
        val jsonArray = jsonObj.getJSONArray("data")
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            val currencyTag = jsonObject.getString("name")
            val rateVal = jsonObject.getDouble("rate")
            var currency: Currency? = null
            try {
                // Currency rejects unknown tags with IllegalArgumentException; such entries are
                // logged and left out, so the list can be shorter than the array, or empty.
                currency = Currency(currencyTag)
            } catch (e: IllegalArgumentException) {
                //unknown tag, skip this currency
                LOGGER.warn("Found unknown currency tag '$currencyTag'!")
            }
            if (currency != null) {
                val newER = ExchangeRate(currency, rateVal)
                // Every kept rate is stamped with the local receive time, which untilUpdate later
                // measures against.
                newER.updateTime = System.currentTimeMillis()
                list.add(newER)
            }
        }
        return list
    }

}
