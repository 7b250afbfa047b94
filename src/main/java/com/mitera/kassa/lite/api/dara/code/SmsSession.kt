/*
 * Holds the SMS code the user typed and how long it stays valid, and checks the code for the
 * verifier under one field id.
 */
package com.mitera.kassa.lite.api.dara.code

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.verifier.SubjectVerifyResult
import com.mitera.kassa.lite.verifier.VerifypableSubject

class SmsSession : VerifypableSubject {

	var duration: Long = 0
	set(value) {
		// Negative values throw IllegalArgumentException, and zero is accepted.
		if(value < 0) {
			throw IllegalArgumentException("Sms lifetime duration cannot be negative")
		}
		field = value
	}

	// only the digits of the entered code are kept
	var smsCode: String = ""
	set(value) {
		// For example, "12-34 " is stored as "1234".
		field = value.replace("[^\\d]".toRegex(), "")
	}

	override fun checkField(fieldId: Int, subjectVerifyResult: SubjectVerifyResult) {
		when(fieldId) {
			VERIFY_FIELD_CODE -> {
				if(smsCode.isEmpty()) {
					subjectVerifyResult.regError(fieldId,
							App.getRes().getString(R.string.sms_session_check_field_msg_empty_sms_code),
							VERIFY_FAILED_EMPTY_SMS_CODE)
				}
				// This check runs independently of the empty check, so an empty code registers two
				// errors: empty and not four digits.
				if(smsCode.length != 4) {
					subjectVerifyResult.regError(fieldId,
							App.getRes().getString(R.string.sms_session_check_field_msg_not_4_length_sms_code),
							VERIFY_FAILED_NOT_CORRECT_SMS_CODE)
				}
			}
		}
	}

	override fun getFieldsIds(): IntArray = intArrayOf(VERIFY_FIELD_CODE)


	companion object {

		const val VERIFY_FIELD_CODE = 2

		const val VERIFY_FAILED_EMPTY_SMS_CODE = 1
		const val VERIFY_FAILED_NOT_CORRECT_SMS_CODE = 2
	}
}
