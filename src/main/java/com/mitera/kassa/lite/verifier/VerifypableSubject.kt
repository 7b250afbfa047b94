/*
 * Lets DataVerifier check an object field by field, by integer id.
 */
package com.mitera.kassa.lite.verifier

interface VerifypableSubject {
    fun getFieldsIds(): IntArray

    fun checkField(fieldId: Int, subjectVerifyResult: SubjectVerifyResult)
}
