/*
 * Turns a server error into a fixed error id and a localized text taken from the app's string
 * resources. interpretError checks the error's code and lowercased message against a fixed list of
 * rules, and the first rule that matches wins. When no rule matches it returns DErr.NULL, and
 * ApiResponse.Error uses that to fall back to coarser descriptions. DErr pairs an id with a text,
 * prints as its text alone, and compares by both fields.
 */
package com.mitera.kassa.lite.api.server.response

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.app.App
import java.util.Locale

/**
 * Each call to interpretError reads the error's current code and message, so changing them between
 * calls changes the result.
 */
class ApiErrorResponseInterpreter(val error: ApiResponse.Error) {

	/**
	 * Ids are plain ints and are not declared in numeric order. They must stay distinct because
	 * DErr equality compares them. The negative ones mean "no match" and "gave up", while the rest
	 * name a matched rule or a fallback kind chosen in ApiResponse.Error.
	 */
	companion object {
		const val DERR_NULL = -1
		const val DERR_UNKNOWN = -2
		const val DERR_JSON_DESCRIPTION = 1
		const val DERR_UNKNOWN_BUYER_CARD = 3
		const val DERR_WRONG_SMS_CODE = 2
		const val DERR_BAD_SELLER_AUTH = 4
		const val DERR_BAD_BUYER_CARD = 6
		const val DERR_WRONG_BUYER_IDENT = 5
		const val DERR_BUYER_SELLER_SAME_PERSON = 7
		const val DERR_SELLER_NOT_ENOUGH_FUNDS_FOR_DISCOUNT = 8
		const val DERR_BAD_DISCOUNT_RANGE = 9
		const val DERR_WRONG_ITEM_ID = 10
		const val DERR_SMS_ALREADY_SEND = 11
		const val DERR_CARD_ACTIVATION_ERROR = 12
		const val DERR_CARD_ALREADY_REGISTRED = 13
		const val DERR_PHONE_ALREADY_REGISTRED = 14
		const val DERR_BAD_PHONE_FORMAT = 15
		const val DERR_OPERATION_LOCKED = 16
		const val DERR_ORG_MESSAGE_DESCRIPTION = 17
		const val DERR_ORG_CODE_DESCRIPTION = 18
		const val DERR_NOT_ENOUGH_FOUNDS_FOR_FEE = 20
		const val DERR_VALIDATION_ERROR = 19
		const val DERR_NON_UNIQUE_TRANS_ID = 21
		const val DERR_UNREG_USER_TRANSACTIONS_LOCKED = 22
		const val DERR_NOT_ENOUGH_FOUNDS_TO_PAY = 23
		const val DERR_SELLER_SPONSOR_SAME = 24
	}

	private fun getResStr(stringId: Int): String =
		App.getRes().getString(stringId)

	fun interpretError(): DErr {
		// Lowercased so that the checks below can use lowercase literals, for example "Wrong Card
		// Number" matches the first branch.
		val message = error.message.lowercase(Locale.getDefault())
		// Branches run top to bottom and the first true one returns, so order decides overlaps:
		// "wrong card number not found" gives DERR_BAD_BUYER_CARD, not DERR_UNKNOWN_BUYER_CARD.
		when {
			(error.code == 126
					|| message.contains("wrong card number")
					|| message.contains("wrong cardnumber")) ->
				return DErr(DERR_BAD_BUYER_CARD,
					getResStr(R.string.api_response_interpreter_wrong_card_number))

			(message.contains("card number") && message.contains("not found") || error.code==124) ->
				return DErr(DERR_UNKNOWN_BUYER_CARD,
					getResStr(R.string.api_response_interpreter_card_number_not_found))

			(error.code == 104
					|| message.contains("not authed")
					|| message == "authorization failed - wrong credentials") ->
				return DErr(DERR_BAD_SELLER_AUTH,
					getResStr(R.string.api_response_interpreter_auth_failed))

			// This rule looks only at the message and ignores the code.
			message.contains("wrong pin number")
					|| message.contains("wrong code") ->
				return DErr(DERR_WRONG_SMS_CODE,
					getResStr(R.string.api_response_interpreter_wrong_sms_pin))
				
			(error.code == 115 
					|| message == "no user with specified buyer ident found") ->
				return DErr(DERR_WRONG_BUYER_IDENT, 
					getResStr(R.string.api_response_interpreter_user_not_found))
				
			error.code == 118 -> 
				return DErr(DERR_BUYER_SELLER_SAME_PERSON, 
					getResStr(R.string.api_response_interpreter_buyer_seller_same))
				
			(error.code == 121 
					|| message.contains("seller does not have enough founds")) ->
				return DErr(DERR_SELLER_NOT_ENOUGH_FUNDS_FOR_DISCOUNT, 
					getResStr(R.string.api_response_interpreter_not_enough_funds_for_discount))
				
			error.code == 120 ->
				return DErr(DERR_BAD_DISCOUNT_RANGE, 
					getResStr(R.string.api_response_interpreter_bad_discount_range))
				
			// Two server codes map to the same id and text.
			error.code == 116
					|| error.code == 117 ->
				return DErr(DERR_WRONG_ITEM_ID,
					getResStr(R.string.api_response_interpreter_wrong_item_id))
				
			// This is an exact match after lowercasing, so any extra text in the message makes it
			// miss, unlike the contains rules.
			message == "sms with code was already sent to this number" ->
				return DErr(DERR_SMS_ALREADY_SEND,
					getResStr(R.string.api_response_interpreter_sms_already_sent))
				
			message.contains("number is already registered") ->
				return DErr(DERR_PHONE_ALREADY_REGISTRED, 
					getResStr(R.string.api_response_interpreter_number_already_registered))
				
			(message.contains("this card had been activated")
					|| message.contains("card is activated")) ->
				return DErr(DERR_CARD_ALREADY_REGISTRED,
					getResStr(R.string.api_response_interpreter_card_already_activated))
				
			message.contains("of var phone do not match pattern") ->
				return DErr(DERR_BAD_PHONE_FORMAT,
					getResStr(R.string.api_response_interpreter_bad_phone_format))
				
			(message == "operation is locked"
					|| message == "request is locked") ->
				return DErr(DERR_OPERATION_LOCKED,
					App.getRes().getString(R.string.api_response_interpreter_operation_locked, error.message))
				
			(message == "not enough funds to fee"
					|| message == "not enough funds") ->
				return DErr(DERR_NOT_ENOUGH_FOUNDS_FOR_FEE, 
					getResStr(R.string.api_response_interpreter_not_enough_funds_to_fee))
				
			message == "validation error" ->
				return DErr(DERR_VALIDATION_ERROR,
					getResStr(R.string.api_response_interpreter_validation_error))

			// An exact "not enough funds" is already taken by the fee rule above, so only longer
			// messages containing this phrase reach here.
			message.contains("not enough funds to pay online") ->
				return DErr(DERR_NOT_ENOUGH_FOUNDS_TO_PAY, 
					getResStr(R.string.api_response_interpreter_not_enough_funds_to_pay))
				
			error.code == 122
					|| message == "non-unique transaction id" ->
				return DErr(DERR_NON_UNIQUE_TRANS_ID,
					getResStr(R.string.api_response_interpreter_non_unique_transaction_id))
				
			message.contains("sale to unregistered users is locked") ->
				return DErr(DERR_UNREG_USER_TRANSACTIONS_LOCKED, 
					getResStr(R.string.api_response_interpreter_unreg_user_transactions_locked))

			message.contains("sponsor and user can not be the same person") ->
				return DErr(DERR_SELLER_SPONSOR_SAME,
					getResStr(R.string.api_response_interpreter_unreg_sponsor_seller_same))


			else ->
				return DErr.NULL
			
				
		}
	}

	/**
	 * text is a var, so it can be replaced after construction. toString returns text alone, so
	 * string templates show no id.
	 */
	data class DErr(val id: Int, var text: String) {
		companion object {
			/**
			 * Has an empty text and DERR_NULL id. isNull needs both, so a DErr with DERR_NULL id
			 * but some text does not count as null.
			 */
			val NULL = DErr(DERR_NULL, "")
		}
		/**
		 * Keeps another DErr's id but swaps in a new text. ApiResponse.Error uses this to show the
		 * raw server message under a matched id.
		 */
		constructor(dErr: DErr, text: String): this(dErr.id, text) {

		}
		fun isNull() = (id == DERR_NULL) && (text.length == 0)

		override fun toString(): String {
			return text
		}

		/**
		 * Two DErr are equal if they are the same instance, or if both id and text are equal.
		 */
		override fun equals(other: Any?): Boolean {
			if (this !== other) {
				if (other is DErr) {
					if (id == other.id && text == other.text) {
						return true
					}
				}
				return false
			} else
				return true
		}

		/**
		 * The hash is id*31 plus the text hash, for example id 4 with a text hash of 10 gives 134.
		 * It uses the same fields as equals, so the two stay consistent.
		 */
		override fun hashCode(): Int {
			var res = id
			res *= 31
			res += text.hashCode()
			return res
		}

	}
}
