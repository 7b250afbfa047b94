/*
 * Bundles the seller, buyer and optional sponsor login for a forced buyer registration, builds the
 * request parameters from them and verifies the seller and buyer through field ids. Because
 * sponsorLogin is mutable, the parameters reflect its value at the moment getRequestParams is
 * called.
 */
package com.mitera.kassa.lite.api.dara.register.register

import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.network.request.queue.RequestData
import com.mitera.kassa.lite.verifier.DataVerifier
import com.mitera.kassa.lite.verifier.SubjectVerifyResult
import com.mitera.kassa.lite.verifier.VerifypableSubject

class RegRegisterData(val seller: Seller, val buyer : Buyer, var sponsorLogin: String? = null): RequestData, VerifypableSubject {

    override fun getRequestParams(): Map<String, String> {
        // A linked map keeps insertion order, so parameters go out as force_register, phone, any
        // non-empty name parts, card, merchant_id, token, then sponsor_login when set.
        val params = linkedMapOf(
            "force_register" to "1",
            "phone" to buyer.getLogin(Buyer.LoginType.PHONE)
        )

        // Name parts are sent only when filled in
        if (buyer.firstName.isNotEmpty())
            params["first_name"] = buyer.firstName
        if (buyer.lastName.isNotEmpty())
            params["last_name"] = buyer.lastName
        if (buyer.middleName.isNotEmpty())
            params["middle_name"] = buyer.middleName

        params["card"] = buyer.getLogin(Buyer.LoginType.DARA_CARD_ID)
        params["merchant_id"] = seller.id
        params["token"] = seller.key

        // A null sponsor leaves the key out entirely, but an empty string would still be sent.
        if (sponsorLogin != null)
            params["sponsor_login"] = sponsorLogin.toString()

        return params
    }

    /**
     * For the seller only the id and key fields are checked, the buyer is verified with all its
     * fields, and sponsorLogin is never verified.
     */
    override fun checkField(fieldId: Int, subjectVerifyResult: SubjectVerifyResult) {
        when (fieldId) {
            VERIFY_FIELD_SELLER -> {
                DataVerifier(seller, subjectVerifyResult)
                    .verify(Seller.VERIFY_FIELD_ID, Seller.VERIFY_FIELD_KEY)
            }
            VERIFY_FIELD_BUYER -> {
                DataVerifier(buyer, subjectVerifyResult).verify()
            }
        }
    }

    override fun getFieldsIds(): IntArray = intArrayOf(
        VERIFY_FIELD_SELLER,
        VERIFY_FIELD_BUYER
    )

    companion object {
        const val VERIFY_FIELD_SELLER = 1
        const val VERIFY_FIELD_BUYER = 2
    }
}
