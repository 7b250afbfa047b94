/*
 * Carries the seller, buyer, SMS session and sum for one can-pay request, and serves it in two
 * roles. For verification, it lists three field ids, and checkField sends each id to a
 * DataVerifier over one member. For the network, it flattens the same members into request
 * parameters.
 */
package com.mitera.kassa.lite.api.dara.canpay

import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.api.dara.code.SmsSession
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.network.request.queue.RequestData
import com.mitera.kassa.lite.verifier.DataVerifier
import com.mitera.kassa.lite.verifier.SubjectVerifyResult
import com.mitera.kassa.lite.verifier.VerifypableSubject

class CanPayRd(
    var seller: Seller,
    var buyer: Buyer,
    var smsSession: SmsSession,
    var sum: Coin
) : VerifypableSubject, RequestData {

    /**
     * These ids are the ones checkField has branches for, so any id added here needs a matching
     * branch there.
     */
    override fun getFieldsIds(): IntArray
    {
        return intArrayOf(
            VERIFY_FIELD_SELLER,
            VERIFY_FIELD_SMS_SESSION,
            VERIFY_FIELD_BUYER
        )
    }

    /**
     * Each id checks one property of one member, and every check writes into the same shared
     * subjectVerifyResult; an id with no branch falls through the when and checks nothing.
     */
    override fun checkField(fieldId: Int, subjectVerifyResult: SubjectVerifyResult)
    {
        when(fieldId)
        {
            VERIFY_FIELD_SELLER -> {
                DataVerifier(seller, subjectVerifyResult).verify(Seller.VERIFY_FIELD_KEY)
            }

            VERIFY_FIELD_SMS_SESSION -> {
                DataVerifier(smsSession, subjectVerifyResult).verify(SmsSession.VERIFY_FIELD_CODE)
            }

            VERIFY_FIELD_BUYER -> {
                DataVerifier(buyer, subjectVerifyResult).verify(Buyer.VERIFY_FIELD_ID_USER_LOGIN)
            }
        }
    }

    /**
     * The currency goes out as the string form of its tag, and the amount as the string form of
     * the Coin amount.
     */
    override fun getRequestParams(): MutableMap<String, String> {
        val params = mutableMapOf<String, String>()

        params.put("buyer_ident", buyer.getLogin())
        params.put("token", seller.key)
        params.put("pin", smsSession.smsCode)
        params.put("sum", sum.amount.toString())
        params.put("currency", sum.currency.tag.toString())

        return params
    }

    companion object
    {
        // The values only need to be distinct, because they serve as the keys of the when in
        // checkField.
        const val VERIFY_FIELD_SELLER: Int = 1
        const val VERIFY_FIELD_SMS_SESSION: Int = 2
        const val VERIFY_FIELD_BUYER: Int = 3
    }
}
