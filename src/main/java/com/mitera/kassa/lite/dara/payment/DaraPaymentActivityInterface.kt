/*
 * Callbacks that the payment fragments use to reach their host: step navigation, the loading
 * overlay and the shared payment.
 */
package com.mitera.kassa.lite.dara.payment

import com.mitera.kassa.lite.api.dara.payment.online.DaraOnlinePayment
import com.mitera.kassa.lite.api.finance.Coin

interface DaraPaymentActivityInterface {
    fun onContinueClick()
    fun onCancelClick()
    fun onDoneClick(payedByDara: Coin, leftToPay: Coin)
    fun showLoading(show: Boolean)
    fun getDaraPayment(): DaraOnlinePayment
}
