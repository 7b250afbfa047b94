/*
 * Holds one currency's rate together with when it was fetched and how long it stays fresh, and can
 * travel through an Android Parcel. Two sentinel values mark special states: the shared NULL
 * instance, and rates built by notLoaded. isNull and isLoaded tell these apart from real rates.
 */
package com.mitera.kassa.lite.api.finance.currency.exchange.rate

import android.os.Parcel
import android.os.Parcelable

import com.mitera.kassa.lite.api.finance.Bank
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.api.finance.currency.Currency

import java.util.Date
import java.util.concurrent.TimeUnit

data class ExchangeRate(
    val currency: Currency,
    var value: Double
) : Parcelable {
    /**
     * Milliseconds since the epoch of the last fetch; 0 until a caller sets it.
     */
    var updateTime: Long = 0

    /**
     * The companion itself serves as the Parcelable.Creator, rebuilding instances through the
     * Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<ExchangeRate> {
        @JvmField//java visibility
        val NOT_LOADED_RATE: Double = -2.0
        private const val NULL_RATE: Double = -1.0
        private val DEFAULT_UPDATE_INTERVAL: Long = TimeUnit.HOURS.toMillis(12)

        @JvmStatic//java visibility
        val NULL: ExchangeRate = ExchangeRate(Currency(Currency.Tag.NULL), NULL_RATE)

        @JvmStatic
        fun notLoaded(toCurrency: Currency): ExchangeRate {
            return ExchangeRate(toCurrency, NOT_LOADED_RATE)
        }

        override fun createFromParcel(parcel: Parcel): ExchangeRate {
            return ExchangeRate(parcel)
        }

        override fun newArray(size: Int): Array<ExchangeRate?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Defaults to 12 hours; untilUpdate adds it to updateTime.
     */
    var updateInterval = DEFAULT_UPDATE_INTERVAL

    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Currency::class.java.classLoader)!!,
        parcel.readDouble()
    )

    fun isNull(): Boolean {
        // Data-class equality compares only currency and value, so any rate with the NULL tag and
        // -1.0 counts as NULL, whatever its times.
        return this == NULL
    }

    fun isLoaded(): Boolean {
        // A notLoaded rate keeps its real currency but has value -2.0, which is what this checks.
        return !isNull() && value != NOT_LOADED_RATE
    }

    /**
     * @return time in ms elapsed since the next update became due (negative while it is not yet due).
     */
    fun untilUpdate(): Long {
        // Example: with updateTime 1,000 and the 43,200,000 ms interval, a clock reading of
        // 43,206,000 gives 5,000, meaning the update is five seconds overdue.
        return System.currentTimeMillis() - (updateTime + updateInterval)
    }

    /**
     * Only currency and value are written, so a rate read back has updateTime 0 and the default
     * interval.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.apply {
            writeParcelable(currency, flags)
            writeDouble(value)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return (Coin(1.0, Bank.API_BASIC_CURRENCY).displayCoin() + " = "
                + Coin(value, currency).displayCoin()
                + " [updated: " + Date(updateTime)
                + ", next: " + Date(updateTime + updateInterval) + "]")
    }
}
