/*
 * Supplies the form parameters and the verifiable fields for a ping request that checks a seller's
 * id and key. getRequestParams sends fixed api and action values, the merchant id and a token that
 * getEncryptedData builds as an MD5 of those values plus the seller key. checkField hands the
 * seller to DataVerifier with or without the currency check.
 */
package com.mitera.kassa.lite.api.dara.ping.pong

import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.app.encryption.Encryptor
import com.mitera.kassa.lite.network.request.queue.RequestData
import com.mitera.kassa.lite.verifier.DataVerifier
import com.mitera.kassa.lite.verifier.SubjectVerifyResult
import com.mitera.kassa.lite.verifier.VerifypableSubject
import java.security.NoSuchAlgorithmException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PingPongRequestData(private val seller: Seller): RequestData, VerifypableSubject {

	companion object {
		const val VERIFY_FIELD_SELLER = 1
		const val VERIFY_FIELD_SELLER_NO_CURRENCY = 2
		private val LOGGER: Logger = LoggerFactory.getLogger(PingPongRequestData::class.java)
	}
	
	/**
	 * If md5 throws, api and action_id are already in the map, but token and merchant_id are not,
	 * because getEncryptedData runs before its put.
	 */
	override fun getRequestParams(): Map<String, String> {
		val requestParams = mutableMapOf<String, String>()
		.apply {
		    try {
			    put("api",         "imapi")
			    put("action_id",   "ping")
			    put("token",       getEncryptedData())
			    put("merchant_id", seller.id)
		    } catch (e: NoSuchAlgorithmException) {
			    LOGGER.error("Md5 encryption failed!", e)
		    }
		}
		
		return requestParams;
	}
	
	/**
	 * Field ids that are not listed leave subjectVerifyResult untouched.
	 */
	override fun checkField(fieldId: Int, subjectVerifyResult: SubjectVerifyResult) {
		when(fieldId) {
			VERIFY_FIELD_SELLER ->
				DataVerifier(seller, subjectVerifyResult).verify(Seller.VERIFY_FIELD_ID, Seller.VERIFY_FIELD_KEY, Seller.VERIFY_FIELD_CURRENCY)
			VERIFY_FIELD_SELLER_NO_CURRENCY ->
				DataVerifier(seller, subjectVerifyResult).verify(Seller.VERIFY_FIELD_ID, Seller.VERIFY_FIELD_KEY)
		}
	}
	
	override fun getFieldsIds(): IntArray =
		intArrayOf(VERIFY_FIELD_SELLER, VERIFY_FIELD_SELLER_NO_CURRENCY)
	
	private fun getEncryptedData(): String {
		// For example, id "12" and key "k" are hashed as "imapiping12k", which repeats the api and
		// action_id values sent next to the token.
		val token = "imapi" + "ping" + seller.id + seller.key
		val encrypted = Encryptor.md5(token)
		
		return encrypted
	}
}
