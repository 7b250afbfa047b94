/*
 * Carries the main and bonus shop state Coins, parcelled main then bonus, and exposes each amount
 * clamped to a whole number from 0 to 100.
 */
package com.mitera.kassa.lite.api.dara.balance.shop

import android.os.Parcel
import android.os.Parcelable

import com.mitera.kassa.lite.api.finance.Coin

data class ShopBalanceState(var mainState: Coin, var bonusState: Coin) : Parcelable {

    /**
     * Both states start as Coin.NULL, and the request manager replaces only those accounts the
     * server reports.
     */
    constructor() : this(Coin.NULL, Coin.NULL)

    /**
     * The !! makes unparcelling throw if either Coin reads back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Coin::class.java.classLoader)!!,
        parcel.readParcelable(Coin::class.java.classLoader)!!
    )

    fun getMainStatePercent(): Int = statePercent(mainState.amount)

    fun getBonusStatePercent(): Int = statePercent(bonusState.amount)

    /**
     * Clamps, then truncates: -3.0 gives 0, 140.0 gives 100, and 57.9 gives 57.
     */
    private fun statePercent(stateValue: Double): Int
            = if (stateValue < 0) 0 else if(stateValue > 100) 100 else stateValue.toInt()

    /*_________________________________ Parcelable Object _________________________________*/

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        if (parcel != null) {
            parcel.writeParcelable(mainState, flags)
            parcel.writeParcelable(bonusState, flags)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ShopBalanceState> {
        override fun createFromParcel(parcel: Parcel): ShopBalanceState {
            return ShopBalanceState(parcel)
        }

        override fun newArray(size: Int): Array<ShopBalanceState?> {
            return arrayOfNulls(size)
        }
    }
}
