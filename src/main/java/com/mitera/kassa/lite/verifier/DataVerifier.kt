/*
 * Runs a subject's field checks in the order of the requested ids, collecting failures in one
 * result object. An id missing from the subject's list throws IllegalArgumentException, and
 * failures from fields checked before it stay recorded.
 */
package com.mitera.kassa.lite.verifier

/**
 * The same result instance is reused, so errors from repeated verify calls pile up.
 */
class DataVerifier @JvmOverloads constructor(private val subject: VerifypableSubject, private val verifyResult: SubjectVerifyResult = SubjectVerifyResult()) {

    fun verify(): SubjectVerifyResult = verify(*subject.getFieldsIds())

    fun verify(vararg fieldIdsToCheck: Int): SubjectVerifyResult {
        val fieldsIds = subject.getFieldsIds()
        for (i in fieldIdsToCheck) {
            if (fieldsIds.contains(i)) {
                subject.checkField(i, verifyResult)
            } else {
                throw IllegalArgumentException("This verifypable subject does not contains field with id $i")
            }
        }
        return verifyResult
    }
}
