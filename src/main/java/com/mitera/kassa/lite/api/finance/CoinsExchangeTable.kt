/*
 * Caches exchange rates fetched through the API request manager and answers rate checks for one
 * currency at a time. checkExchangeRate either reports a cached rate or calls updateRateTable. A
 * successful update replaces the whole cache with the response, then reports the requested
 * currency's rate. Every outcome reaches the caller through CheckCallback.
 */
package com.mitera.kassa.lite.api.finance

import android.content.Context

import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.api.finance.currency.exchange.rate.ApiExchangeRateRequestManager
import com.mitera.kassa.lite.api.finance.currency.exchange.rate.ExchangeRate
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.network.request.queue.RequestData

class CoinsExchangeTable {

    /**
     * Emptied and refilled on each successful response; it stays empty until the first one
     * arrives.
     */
    private val rateList = ArrayList<ExchangeRate>()

    fun getExchangeRate(currency: Currency): ExchangeRate {
        // An unknown currency gets a notLoaded placeholder instead of null.
        return rateList.firstOrNull {it.currency == currency}
            ?: ExchangeRate.notLoaded(currency)
    }

    fun checkExchangeRate(context: Context, forceUpdate: Boolean, currency: Currency, callback: CheckCallback) {
        if (forceUpdate) {
            updateRateTable(context, currency, callback)
            return
        }
        getExchangeRate(currency).run {
            // The cached rate is reported with updated=false only when it is loaded and
            // untilUpdate() is negative; any other case triggers a refetch.
            if (isLoaded() && untilUpdate() < 0) {
                callback.onLoadSuccess(false, this)
                return
            }
            updateRateTable(context, currency, callback)
        }
    }

    private fun updateRateTable(context: Context, currency: Currency, loadCallback: CheckCallback) {
        ApiExchangeRateRequestManager.getInstance().newRequest(
            context,
            object : RequestData {
                override fun getRequestParams(): Map<String, String> = mapOf()
            },
            object : RequestCallback<List<ExchangeRate>> {
                override fun onSuccess(responce: List<ExchangeRate>) {
                    // The cache is replaced even when the requested currency is missing from the
                    // response, and in that case the caller gets a DataJsonParseEx failure
                    // instead.
                    rateList.clear()
                    rateList.addAll(responce)
                    responce.firstOrNull { it.currency == currency }?.let { rate ->
                        loadCallback.onLoadSuccess(true, rate)
                    } ?: loadCallback.onLoadFailed(
                        ReqBadResponse(
                            ReqBadResponse.BasicType.DataJsonParseEx,
                            "Rate for ${currency.tag} not found"
                        )
                    )
                }

                // Both failure paths of the request collapse into the same onLoadFailed call.
                override fun onFailed(failedRes: ReqBadResponse) {
                    loadCallback.onLoadFailed(failedRes)
                }

                override fun onError(errorRes: ReqBadResponse) {
                    loadCallback.onLoadFailed(errorRes)
                }
            }
        )
    }


    override fun toString(): String =
        rateList.joinToString(",\n") + "\n"

    interface CheckCallback {
        fun onLoadSuccess(updated: Boolean, exchangeRate: ExchangeRate)

        fun onLoadFailed(badRes: ReqBadResponse)
    }
}
