/*
 * Holds a main and a bonus Coin balance that can travel through an Android Parcel and be converted
 * in place to another currency. Writing and reading both go main first, then bonus, so the two
 * orders must stay in step.
 */
package com.mitera.kassa.lite.api.dara.balance

import android.os.Parcel
import android.os.Parcelable

import com.mitera.kassa.lite.api.finance.Bank
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.api.finance.currency.Currency

data class UserBalance(
    var mainBalance: Coin,
    var bonusBalance: Coin
) : Parcelable {


    /**
     * Builds both Coins from raw amounts that share one currency.
     */
    constructor(mainBalanceAmount: Double, bonusBalanceAmount: Double, currency: Currency)
            : this(Coin(mainBalanceAmount, currency), Coin(bonusBalanceAmount, currency))


    constructor(source: Parcel?) : this(
        readCoin(source),
        readCoin(source),
    )

    /*_______________________________ Parcelable Object _______________________________*/

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        if (dest != null) {

            dest.writeParcelable(mainBalance, flags)
            dest.writeParcelable(bonusBalance, flags)
        }
    }


    companion object CREATOR : Parcelable.Creator<UserBalance> {
        /**
         * Falls back to Coin.NULL when the parcel is null or yields no Coin, so unparcelling never
         * leaves a field null.
         */
        private fun readCoin(source: Parcel?)
        = source?.readParcelable<Coin>(Coin::class.java.classLoader) ?: Coin.NULL

        override fun createFromParcel(source: Parcel?): UserBalance {
            return UserBalance(source)
        }

        override fun newArray(size: Int): Array<UserBalance?> {
            return arrayOfNulls(size)
        }
    }

    /*_______________________________ Convert to Currency _______________________________*/

    fun to(to: Currency): UserBalance {
        // Overwrites both fields with the Coins returned by bank.convert and returns this same
        // instance, so the caller's object changes too.
        val bank = Bank.getInstance()
        mainBalance = bank.convert(mainBalance, to)
        bonusBalance = bank.convert(bonusBalance, to)

        return this
    }
}
