/*
 * Splits an item price into the part covered by the user's main balance and the part still owed.
 * Both amounts are handed to a callback rather than returned.
 */
package com.mitera.kassa.lite.dara.payment

import com.mitera.kassa.lite.api.dara.balance.UserBalance
import com.mitera.kassa.lite.api.finance.Coin

class CashMachine(
        var userBalance: UserBalance) {

    var itemPrice: Coin = Coin.NULL
        set(value) {
            field = value
            // The new price is stored before the currency check, so a price in another currency
            // stays in itemPrice even though the setter throws.
            if (field.currency != userBalance.mainBalance.currency) {
                throw IllegalArgumentException("The item price mush have the same currency")
            }
        }

    fun getPaymentBill(callback: (payedByDara: Coin, leftToPay: Coin) -> Unit) {
        val zeroCoin = Coin(0.0, userBalance.mainBalance.currency)
        // An unset price (Coin.NULL) reports two zero amounts in the balance's currency.
        if (itemPrice.isNull()) {
            callback(zeroCoin, zeroCoin) // TODO: probably shoold return success = false
            return
        }
        // Example: with a balance of 30 and a price of 50 the callback gets (30, 20); with a
        // balance of 60 and a price of 50 it gets (50, 0).
        if (userBalance.mainBalance.amount >= itemPrice.amount) {
            callback(itemPrice.copy(), zeroCoin)
        } else {
            val baw = userBalance.mainBalance
            val ltp = Coin(
                    itemPrice.amount - baw.amount,
                    userBalance.mainBalance.currency
            )
            callback(baw, ltp)
        }
    }
}
