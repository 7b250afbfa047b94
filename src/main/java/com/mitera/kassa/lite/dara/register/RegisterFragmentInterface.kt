/*
 * Contract the host activity uses to cancel requests and pass buyers.
 */
package com.mitera.kassa.lite.dara.register

import com.mitera.kassa.lite.api.Buyer

interface RegisterFragmentInterface {
    fun cancelAllRequests()
    var buyer: Buyer
}
