/*
 * Bundles the seller, buyer and SMS code needed to confirm a buyer registration, turns them into
 * request parameters and exposes per-field verification. A verifier is expected to take the ids
 * from getFieldsIds and pass each one to checkField, which checks the matching part.
 */
package com.mitera.kassa.lite.api.dara.register.confirm

import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.api.dara.code.SmsSession
import com.mitera.kassa.lite.network.request.queue.RequestData
import com.mitera.kassa.lite.verifier.DataVerifier
import com.mitera.kassa.lite.verifier.SubjectVerifyResult
import com.mitera.kassa.lite.verifier.VerifypableSubject

class RegConfirmData(val seller: Seller, val buyer: Buyer, smsCode: String): RequestData, VerifypableSubject {
    /**
     * Each instance owns a fresh session, and the code passed to the constructor is stored into it
     * in init.
     */
    val smsSession: SmsSession = SmsSession()

    init {
        smsSession.smsCode = smsCode
    }

    override fun getRequestParams(): Map<String, String> {
        return linkedMapOf(
            "phone" to buyer.getLogin(Buyer.LoginType.PHONE),
            "code" to smsSession.smsCode,
            "merchant_id" to seller.id,
            "token" to seller.key
        )
    }

    /**
     * Ids other than the three constants fall through the when and check nothing.
     */
    override fun checkField(fieldId: Int, subjectVerifyResult: SubjectVerifyResult) {
        when (fieldId) {
            VERIFY_FIELD_SELLER -> DataVerifier(seller, subjectVerifyResult).verify(Seller.VERIFY_FIELD_ID, Seller.VERIFY_FIELD_KEY)
            VERIFY_FIELD_BUYER -> DataVerifier(buyer).verify().failedResultList
            VERIFY_FIELD_SMS_CODE -> DataVerifier(smsSession, subjectVerifyResult).verify(SmsSession.VERIFY_FIELD_CODE)
        }
    }

    override fun getFieldsIds(): IntArray = intArrayOf(
        VERIFY_FIELD_SELLER,
        VERIFY_FIELD_BUYER,
        VERIFY_FIELD_SMS_CODE
    )

    companion object {
        const val VERIFY_FIELD_SELLER = 1
        const val VERIFY_FIELD_BUYER = 2
        const val VERIFY_FIELD_SMS_CODE = 3
    }
}
