/*
 * Collects the field errors found during verification, and an empty list means the subject passed.
 * Adding two results with plus copies the left result's list and appends the right one's, so
 * neither operand changes. The copy shares the FieldError objects, which stay mutable.
 */
package com.mitera.kassa.lite.verifier

class SubjectVerifyResult {
    var failedResultList = ArrayList<FieldError>()
        private set

    constructor() {}

    constructor(subjectVerifyResult: SubjectVerifyResult) {
        failedResultList = ArrayList(subjectVerifyResult.failedResultList)
    }

    fun regError(fieldId: Int, msg: String, errorId: Int) {
        regError(FieldError(fieldId, msg, errorId))
    }

    fun regError(fieldError: FieldError) {
        failedResultList.add(fieldError)
    }

    fun getFirstFailed(): FieldError {
        // When there are no errors this returns the FieldError.empty() placeholder, with both ids
        // set to -1, rather than null.
        return if (failedResultList.isNotEmpty()) failedResultList.first() else FieldError.empty()
    }

    val isOk: Boolean
        get() = failedResultList.isEmpty()

    operator fun plus(increment: SubjectVerifyResult): SubjectVerifyResult {
        // Working on a copy lets a + b produce a merged result without mutating this.
        with(SubjectVerifyResult(this)) {
            failedResultList.addAll(increment.failedResultList)
            return this
        }
    }

    override fun toString(): String =
            if (isOk) "SubjectVerifyResult : OK"
            else "SubjectVerifyResult(FAILED: failedResultList=$failedResultList)"

    class FieldError(var fieldId: Int, var message: String, var errorId: Int) {
        companion object {
            fun empty(): FieldError = FieldError(-1, "", -1)
        }

        override fun toString(): String {
            return "FieldError (fieldId=$fieldId, errorId=$errorId, message='$message')"
        }
    }
}
