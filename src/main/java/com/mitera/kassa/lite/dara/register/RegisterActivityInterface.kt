/*
 * Contract through which the registration fragments drive their host activity's steps and loading.
 */
package com.mitera.kassa.lite.dara.register

import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.api.Seller

interface RegisterActivityInterface {
    var seller: Seller

    fun goRegisterStep(mBuyer: Buyer)
    fun goConfirmStep(mBuyer: Buyer)
    fun showLoading(show: Boolean)
    fun registrationComplete(buyer: Buyer)
}
