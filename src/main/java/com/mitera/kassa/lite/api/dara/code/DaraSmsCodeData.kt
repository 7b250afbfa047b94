/*
 * Holds the seller key and buyer for an SMS code request and turns them into request parameters.
 */
package com.mitera.kassa.lite.api.dara.code

import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.network.request.queue.RequestData

class DaraSmsCodeData(val sellerKey: String,
                      buyer: Buyer
) : RequestData {

	val buyer: Buyer

	init {
		this.buyer = buyer
	}

	override fun getRequestParams(): Map<String, String> {
		val params: MutableMap<String, String> = LinkedHashMap()
		params["buyer_ident"] = buyer.getLogin()
		params["token"] = sellerKey
		return params
	}

	override fun toString(): String {
		// Only the key's length is printed, so the key itself stays out of this text.
		return "DaraSmsCodeData(sellerKey(len)=${sellerKey.length}, buyer=$buyer)"
	}
}
