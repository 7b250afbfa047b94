/*
 * Wraps a currency tag so it can be parcelled, compared by tag, and checked as a verifiable
 * subject. getFieldsIds lists the single field id that checkField handles. checkField registers an
 * error with a localized message when the tag is NULL.
 */
package com.mitera.kassa.lite.api.finance.currency

import android.os.Parcel
import android.os.Parcelable

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.verifier.SubjectVerifyResult
import com.mitera.kassa.lite.verifier.VerifypableSubject

data class Currency(var tag: Tag) : Parcelable, VerifypableSubject {

    /**
     * Tag.valueOf throws for any name outside Tag, and a null string from the parcel throws as
     * well.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!)

    constructor(tagString: String) : this(Tag.valueOf(tagString))

    enum class Tag {
        RUB, EUR, USD, UAH, BYN, PLN, KZT, MDL, KGS, CNY, EXO, NULL;

        override fun toString(): String = this.name
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        if (dest != null) {
            dest.writeString(tag.name)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String = tag.toString()

    fun isNull(): Boolean = tag == Tag.NULL

    override fun checkField(fieldId: Int, subjectVerifyResult: SubjectVerifyResult) {
        when (fieldId) {
            // Field ids other than VERIFY_FIELD_TAG are ignored without error.
            VERIFY_FIELD_TAG ->
                if (tag == Tag.NULL)
                    subjectVerifyResult.regError(
                        fieldId,
                        App.getRes().getString(R.string.currency_check_field_msg_empty_tag),
                        VERIFY_FAILED_TAG
                    )
        }
    }

    override fun getFieldsIds(): IntArray = intArrayOf(VERIFY_FIELD_TAG)

    companion object CREATOR : Parcelable.Creator<Currency> {

        const val VERIFY_FIELD_TAG = 1
        // Both constants equal 1 but serve different roles: one names the checked field, and the
        // other is the failure code passed to regError.
        const val VERIFY_FAILED_TAG = 1

        override fun createFromParcel(parcel: Parcel): Currency {
            return Currency(parcel)
        }

        override fun newArray(size: Int): Array<Currency?> {
            return arrayOfNulls(size)
        }

    }


}
