/*
 * Converts money amounts between currencies through a single base currency, EUR, using a table of
 * exchange rates to that base. The table is kept across runs as Gson JSON in preferences storage.
 * init first restores the saved table, then checks the seller currency's rate. A freshly updated
 * rate is saved, and a failed check falls back to a rate that was loaded earlier. A conversion
 * yields Coin.NULL when the coin is null or a needed rate is not loaded.
 */
package com.mitera.kassa.lite.api.finance

import android.content.Context
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.api.finance.currency.exchange.rate.ExchangeRate
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.slf4j.LoggerFactory

class Bank private constructor() {

    /**
     * init reports its outcome through these two methods.
     */
    interface InitCallback {
        fun onBankInitSuccess(exchangeRate: ExchangeRate)
        fun onBankInitFailed(badRes: ReqBadResponse)
    }

    companion object {
        private var bank: Bank? = null

        /**
         * isApiAproved checks membership in this array, so only EUR passes.
         */
        private val API_APPROVED_CURRENCIES = arrayOf(
            Currency(Currency.Tag.EUR)
        )

        @JvmStatic
        val API_BASIC_CURRENCY = Currency(Currency.Tag.EUR)
        private val LOGGER = LoggerFactory.getLogger(Bank::class.java)

        private const val EXCHANGE_RATE_TABLE_STORAGE_KEY = "exchange_rate_table"

        @JvmStatic
        fun getInstance(): Bank {
            if (bank == null) {
                bank = Bank()
            }
            return bank!!
        }
    }

    // Exchange rate of other coins to API_BASIC_CURRENCY
    private var exchangeTable = CoinsExchangeTable()

    /**
     * The stored table must be restored before the check, so that the check and the fallback both
     * see previously saved rates.
     */
    fun init(context: Context, sellerCurrency: Currency, callback: InitCallback) {
        loadExchangeTable(context)
        loadCurrency(context, sellerCurrency, callback)
    }

    private fun loadCurrency(context: Context, currency: Currency, callback: InitCallback) {
        // The base currency needs no lookup, so success with rate 1.0 is reported at once and
        // synchronously.
        if (currency == API_BASIC_CURRENCY) {
            callback.onBankInitSuccess(ExchangeRate(API_BASIC_CURRENCY, 1.0))
        } else {
            exchangeTable.checkExchangeRate(
                context, false, currency,
                object : CoinsExchangeTable.CheckCallback {
                    override fun onLoadSuccess(updated: Boolean, exchangeRate: ExchangeRate) {
                        // The table is written to storage only when the check changed it.
                        if (updated) {
                            saveExchangeTable(context)
                        }
                        callback.onBankInitSuccess(exchangeRate)
                    }

                    override fun onLoadFailed(badRes: ReqBadResponse) {
                        // Try to use deprecated exchange rate
                        val exchangeRate = exchangeTable.getExchangeRate(currency)

                        // A stale rate is accepted so that init can still succeed offline; if no
                        // rate was ever loaded, the load error is passed on.
                        if (exchangeRate.isLoaded()) {
                            LOGGER.warn("Using deprecated exchange rate: $exchangeRate")
                            callback.onBankInitSuccess(exchangeRate)
                        } else {
                            LOGGER.error("Failed to load exchange rate for $currency")
                            callback.onBankInitFailed(badRes)
                        }
                    }
                })
        }
    }

    fun isLoaded(currency: Currency): Boolean {
        return if (currency == API_BASIC_CURRENCY) true else exchangeTable.getExchangeRate(currency).isLoaded()
    }

    fun isApiAproved(currency: Currency): Boolean {
        return API_APPROVED_CURRENCIES.contains(currency)
    }

    // Конвертирует исходную сумму в сумму в базовой валюте, используя курс обмена из таблицы
    private fun convertToBaseCurrency(coin: Coin) = convertToBaseCurrency(coin, exchangeTable.getExchangeRate(coin.currency))

    // Конвертирует исходный сумму на сумму в базовой валюте, используя заданный курс обмена
    private fun convertToBaseCurrency(coin: Coin, rate: ExchangeRate): Coin {
        // The base-rate case is checked first and copies the coin without comparing currencies.
        // Otherwise the amount is divided by the rate, so 10 units at rate 2.0 give 5 EUR.
        return when {
            rate.currency == API_BASIC_CURRENCY -> coin.copy()
            coin.isNull() || !rate.isLoaded() -> Coin.NULL
            else -> {
                if (coin.currency != rate.currency) {
                    throw IllegalArgumentException("Exchange rate must be for coin's currency")
                }
                Coin(coin.amount / rate.value, API_BASIC_CURRENCY)
            }
        }
    }

    // Конвертирует  сумму в валюте по-умолчанию в сумму в заданной валюте, используя соответствующий курс обмена
    private fun convertFromBaseCurrency(baseCoin: Coin, currency: Currency) = convertFromBaseCurrency(baseCoin, exchangeTable.getExchangeRate(currency))

    private fun convertFromBaseCurrency(baseCoin: Coin, rate: ExchangeRate): Coin {
        // A null coin returns NULL before the currency check. A base rate copies the coin, and a
        // loaded rate multiplies, so 5 EUR at rate 2.0 gives 10 units.
        return when {
            baseCoin.isNull() -> Coin.NULL
            baseCoin.currency != API_BASIC_CURRENCY -> {
                throw IllegalArgumentException("Coin must be in base currency")
            }
            rate.currency == API_BASIC_CURRENCY -> baseCoin.copy()
            rate.isLoaded() -> Coin(baseCoin.amount * rate.value, rate.currency)
            else -> Coin.NULL
        }
    }

    // Конвертирует сумму в из одной валюты в другую, используя base как переходник и соответствующие курсы
    // к basic валюте.
    fun convert(coin: Coin, to: Currency) = convertFromBaseCurrency(convertToBaseCurrency(coin), to)

    /**
     * The whole table is serialized, so each save replaces the previous stored copy.
     */
    fun saveExchangeTable(context: Context) {
        PreferencesStorageExplorer.getInstance(context)
            .saveString(EXCHANGE_RATE_TABLE_STORAGE_KEY, Gson().toJson(exchangeTable))
    }

    fun loadExchangeTable(context: Context) {
        val json = PreferencesStorageExplorer.getInstance(context)
            .getString(EXCHANGE_RATE_TABLE_STORAGE_KEY, "")

        // With nothing stored, the current in-memory table is kept.
        if (json.isBlank()) {
            return
        }

        try {
            // The table is replaced only on a successful parse; on a syntax error the previous
            // table stays in use.
            exchangeTable = Gson().fromJson(json, CoinsExchangeTable::class.java)
            LOGGER.info("Restored exchange table:\n$exchangeTable")
        } catch (e: JsonSyntaxException) {
            LOGGER.warn("Cannot parse exchange rate table's Json!", e)
        }
    }

}
