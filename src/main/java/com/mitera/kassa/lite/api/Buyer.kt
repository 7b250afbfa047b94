/*
 * Models a checkout buyer identified by one login: a phone number, a card id or a nickname.
 * addLogin classifies raw text with detectLoginType and stores it in the matching field.
 * getLoginType later picks the active login by field precedence, and getLogin or getDisplayLogin
 * render it. checkField validates one field per call and reports into a SubjectVerifyResult, with
 * getFieldsIds naming the default fields to check.
 */
package com.mitera.kassa.lite.api

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.telephony.PhoneNumberUtils
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.verifier.DataVerifier
import com.mitera.kassa.lite.verifier.SubjectVerifyResult
import com.mitera.kassa.lite.verifier.VerifypableSubject
import java.util.Locale

class Buyer() : Parcelable, VerifypableSubject {

    var daraCard = DaraCard()

    var nickName = ""
        set(value) { field = value.trim() }

    var firstName = ""
    set(value) { field = value.trim() }
    var lastName = ""
        set(value) { field = value.trim() }
    var middleName = ""
        set(value) { field = value.trim() }

    /**
     * Keeps digits only, so "+7 (912) 345-67-89" is stored as "79123456789"; the plus sign is
     * added back by getLogin and getPrettyPhone.
     */
    var phone = ""
    set(value) { field = value.replace("[^\\d]".toRegex(), "") }

    /**
     * Reads the card and then the phone, the same order writeToParcel writes them; the phone
     * passes through its setter again.
     */
    constructor(parcel: Parcel) : this() {
        daraCard = parcel.readParcelable(DaraCard::class.java.classLoader)!!
        phone = parcel.readString()!!
    }

    override fun checkField(fieldId: Int, subjectVerifyResult: SubjectVerifyResult)
    {
        fun getResStr(resId: Int) = App.getRes().getString(resId)
        fun Regex.matchesRegex(str: String) = containsMatchIn(str)
        // Any character outside Latin and Cyrillic letters fails a name, so spaces, hyphens and
        // digits are rejected, while an empty name has no match and passes.
        val badNameCh = "[^a-zA-Zа-яА-ЯёЁ]".toRegex()

        when(fieldId)
        {
            VERIFY_FIELD_ID_FIRST_NAME -> if (badNameCh.matchesRegex(firstName))
                subjectVerifyResult.regError(fieldId, getResStr(R.string.buyer_check_field_msg_bad_first_name),
                    VERIFY_FAILED_BAD_FIRST_NAME)

            VERIFY_FIELD_ID_LAST_NAME -> if (badNameCh.matchesRegex(lastName))
                subjectVerifyResult.regError(fieldId, getResStr(R.string.buyer_check_field_msg_bad_last_name),
                    VERIFY_FAILED_BAD_LAST_NAME)

            VERIFY_FIELD_ID_MIDDLE_NAME -> if (badNameCh.matchesRegex(middleName))
                subjectVerifyResult.regError(fieldId, getResStr(R.string.buyer_check_field_msg_bad_middle_name),
                    VERIFY_FAILED_BAD_MIDDLE_NAME)

            VERIFY_FIELD_ID_USER_CARD -> DataVerifier(daraCard, subjectVerifyResult).verify()

            VERIFY_FIELD_ID_USER_PHONE -> {
                // Length includes the added plus sign, so 10 to 13 characters means 9 to 12
                // digits; "79123456789" becomes "+79123456789", length 12, which passes.
                val phLen = getLogin(LoginType.PHONE).length
                if (phLen > 13 || phLen < 10)
                    subjectVerifyResult.regError(fieldId, getResStr(R.string.buyer_check_field_msg_bad_phone_number_length),
                        VERIFY_FAILED_BAD_LOGIN)
            }

            VERIFY_FIELD_ID_USER_NICKNAME ->
                if (getLogin(LoginType.NICKNAME).isEmpty())
                    subjectVerifyResult.regError(fieldId, getResStr(R.string.buyer_check_field_msg_empty_nickname),
                        VERIFY_FAILED_BAD_LOGIN)

            // Validates whichever login getLoginType currently selects; NONE, when every login
            // field is empty, is reported as a bad login.
            VERIFY_FIELD_ID_USER_LOGIN -> when(getLoginType())
            {
                LoginType.PHONE -> {
                    val phLen = getLogin().length
                    if (phLen > 13 || phLen < 10)
                        subjectVerifyResult.regError(fieldId, getResStr(R.string.buyer_check_field_msg_bad_phone_number_length),
                            VERIFY_FAILED_BAD_LOGIN)
                }
                LoginType.NICKNAME -> if (getLogin().isEmpty())
                        subjectVerifyResult.regError(fieldId, getResStr(R.string.buyer_check_field_msg_empty_nickname),
                            VERIFY_FAILED_BAD_LOGIN)
                LoginType.DARA_CARD_ID -> DataVerifier(daraCard, subjectVerifyResult).verify()
                else -> subjectVerifyResult.regError(fieldId, getResStr(R.string.buyer_check_field_msg_bad_login),
                    VERIFY_FAILED_BAD_LOGIN)
            }

        }
    }

    /**
     * Card, phone and nickname ids are outside this default set and are checked only when a caller
     * passes them to checkField directly.
     */
    override fun getFieldsIds() = intArrayOf(VERIFY_FIELD_ID_FIRST_NAME, VERIFY_FIELD_ID_LAST_NAME,
                                                    VERIFY_FIELD_ID_MIDDLE_NAME, VERIFY_FIELD_ID_USER_LOGIN)

    companion object CREATOR : Parcelable.Creator<Buyer> {
        override fun createFromParcel(parcel: Parcel): Buyer {
            return Buyer(parcel)
        }

        override fun newArray(size: Int): Array<Buyer?> {
            return arrayOfNulls(size)
        }

        @JvmStatic
        fun detectLoginType(login: String): LoginType
        {
            // A phone must start with a plus sign, spaces allowed around it, followed by at least
            // ten digits or spaces, matched against the whole string.
            val phone =  "\\s*\\+\\s*[\\d\\s]{10,}"
            val card =  "\\d{16}"
            val nickName = "[a-z0-9]+"

            // Order settles overlaps: "+1234567890123456" is a phone, "1234 5678 9012 3456" is a
            // card once spaces are removed, "1234" falls to nickname since digits match its
            // pattern, and uppercase letters give NONE.
            return when {
                phone.toRegex().matches(login)
                    -> LoginType.PHONE
                card.toRegex().matches(login.replace(" ", ""))
                    -> LoginType.DARA_CARD_ID
                nickName.toRegex().matches(login.replace(" ", ""))
                    -> LoginType.NICKNAME
                else
                    -> LoginType.NONE
            }
        }

        const val VERIFY_FAILED_BAD_FIRST_NAME = 1
        const val VERIFY_FAILED_BAD_LAST_NAME = 2
        const val VERIFY_FAILED_BAD_MIDDLE_NAME = 3
        const val VERIFY_FAILED_BAD_LOGIN = 4

        // Field ids 1 to 4 reuse the failure codes, so a failure code equals the id of the field
        // that produced it.
        const val VERIFY_FIELD_ID_FIRST_NAME = VERIFY_FAILED_BAD_FIRST_NAME
        const val VERIFY_FIELD_ID_LAST_NAME = VERIFY_FAILED_BAD_LAST_NAME
        const val VERIFY_FIELD_ID_MIDDLE_NAME = VERIFY_FAILED_BAD_MIDDLE_NAME
        const val VERIFY_FIELD_ID_USER_LOGIN = VERIFY_FAILED_BAD_LOGIN

        const val VERIFY_FIELD_ID_USER_CARD = 5
        const val VERIFY_FIELD_ID_USER_PHONE = 6
        const val VERIFY_FIELD_ID_USER_NICKNAME = 7
    }

    enum class LoginType {
        PHONE, DARA_CARD_ID, NICKNAME, NONE
    }

    /**
     * Returns the detected type and stores the text in the matching field, where the setters trim
     * it or strip it to digits; NONE stores nothing.
     */
    fun addLogin(log: String) = detectLoginType(log).also {
        when(it)
        {
            LoginType.NICKNAME -> nickName = log
            LoginType.PHONE -> phone = log
            LoginType.DARA_CARD_ID -> daraCard.id = log
            else -> {}
        }
    }

    /**
     * Precedence is nickname, then phone, then card id, so a buyer holding several logins is
     * identified by the first non-empty one.
     */
    fun getLoginType() = when {
        nickName.isNotEmpty()
            -> LoginType.NICKNAME

        phone.isNotEmpty()
            -> LoginType.PHONE

        daraCard.id.isNotEmpty()
            -> LoginType.DARA_CARD_ID

        else
            -> LoginType.NONE
    }

    /**
     * Formats with the device locale's country on Lollipop and later; if formatNumber returns
     * null, the bare digits are returned.
     */
    private fun getPrettyPhone() =
        if (phone.isEmpty()) ""
        else with(if (phone.startsWith("+")) phone else ("+" + phone)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                PhoneNumberUtils.formatNumber(this, Locale.getDefault().country) ?: phone
            else {
                @Suppress("DEPRECATION")
                PhoneNumberUtils.formatNumber(this) ?: phone
            }
        }


    fun getDisplayLogin(lType: LoginType = getLoginType()) = when(lType)
    {
        LoginType.PHONE -> getPrettyPhone()
        LoginType.DARA_CARD_ID -> daraCard.getPrettyId()
        LoginType.NICKNAME -> nickName
        else -> ""
    }

    /**
     * A blank phone yields an empty string rather than a lone plus sign; this plain value is what
     * checkField measures.
     */
    fun getLogin(lType: LoginType = getLoginType()) = when(lType)
    {
        LoginType.PHONE -> if (phone.isNotBlank()) ("+$phone") else ""
        LoginType.DARA_CARD_ID -> daraCard.id
        LoginType.NICKNAME -> nickName
        else -> ""
    }

    /**
     * Parts are joined with single spaces and only the outer ends are trimmed.
     */
    fun getFullName() = "$firstName $lastName $middleName".trim()

    override fun toString(): String {
        return "Buyer(daraCardId='${daraCard}', phone='$phone')"
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(daraCard, flags)
        dest?.writeString(phone)
    }

    override fun describeContents() = 0

    /**
     * Equality and hashCode use only the card and the phone, the same two values that are
     * parcelled.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Buyer) return false

        if (daraCard != other.daraCard) return false
        if (phone != other.phone) return false

        return true
    }

    override fun hashCode(): Int {
        var result = daraCard.hashCode()
        result = 31 * result + phone.hashCode()
        return result
    }

}
