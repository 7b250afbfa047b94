/*
 * Pairs a money amount with a currency, parcels both, and formats the amount for display. A coin
 * equal to NULL (amount -1.0 and a NULL currency tag) counts as empty, so the formatting and
 * rounding methods return zero for it.
 */
package com.mitera.kassa.lite.api.finance

import android.os.Parcel
import android.os.Parcelable

import com.mitera.kassa.lite.api.finance.currency.Currency

import java.text.DecimalFormat

import kotlin.math.roundToLong

data class Coin(var amount: Double,
		 var currency: Currency) : Parcelable {

	/**
	 * Reads in the same order writeToParcel writes, amount then currency; a missing currency
	 * throws.
	 */
	constructor(parcel: Parcel) : this(parcel.readDouble(),
	                                   parcel.readParcelable(Currency::class.java.classLoader)!!)


	override fun writeToParcel(dest: Parcel?, flags: Int) {
		if (dest != null) {
			dest.writeDouble(amount)
			dest.writeParcelable(currency, flags)
		}
	}

	fun isNull() = this == NULL

	// Rounded to two decimals, with a comma as decimal separator
	fun displayAmount(): String {
		if (this.isNull()) return "0"
		// For example, 7.456 becomes 745.6, rounds to 746, then 7.46, and is shown as "7,46".
		return ((amount * 100).roundToLong().toDouble() / 100).toString().replace('.', ',')
	}

	fun roundAmount(): Double {
		return if(this.isNull()) 0.0
			   else DecimalFormat("#.##").format(amount).replace(',', '.').toDouble()
	}

	fun displayCoin(): String {
		return if(this.isNull()) "0.0"
			   else displayAmount(this.amount) + if(!currency.isNull()) " " + currency.tag else ""
	}

	override fun toString(): String {
		return "$amount $currency"
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<Coin> {

		private const val NULL_AMOUNT = -1.0
		val NULL = Coin(NULL_AMOUNT, Currency(Currency.Tag.NULL))

		override fun createFromParcel(parcel: Parcel): Coin {
			return Coin(parcel)
		}

		override fun newArray(size: Int): Array<Coin?> {
			return arrayOfNulls(size)
		}

		@JvmStatic
		fun displayAmount(amount: Double): String {
			if(amount <= 0) return "0.0"
			return ((amount * 100).roundToLong().toDouble() / 100).toString()
		}

	}


}
