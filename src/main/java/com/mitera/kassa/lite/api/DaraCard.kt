/*
 * Models a card identified by sixteen digits, which can be filled from a scanned barcode, written
 * back as barcode text, checked by the verifier and passed through a Parcel. Every assignment to
 * id goes through a setter that strips non-digits, so id holds digits only. fillByBarcodeData
 * rejects input that does not reduce to 16 digits, checkField reports an empty id or a wrong
 * length, and getPrettyId groups the digits for display.
 */
package com.mitera.kassa.lite.api

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.vision.barcode.Barcode
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.barcode.scanner.BarcodeScannable
import com.mitera.kassa.lite.verifier.SubjectVerifyResult
import com.mitera.kassa.lite.verifier.VerifypableSubject
import org.slf4j.LoggerFactory
import java.util.Locale

class DaraCard() : BarcodeScannable, Parcelable, VerifypableSubject {
    var id: String = ""
        set(value) {
            // Removes every non-digit, so "1234 5678" is stored as "12345678"; the Parcel
            // constructor assigns through this setter too.
            field = value.replace(Regex("[^\\d]"), "")
        }

    constructor(parcel: Parcel) : this() {
        // Reads the single string written by writeToParcel; a null string throws here.
        id = parcel.readString()!!
    }

    override fun getBarcodeFormats(): IntArray {
        return intArrayOf(Barcode.CODE_128, Barcode.QR_CODE, Barcode.CODABAR)
    }

    override fun fillByBarcodeData(scannedData: String): Boolean {
        // Example: ";inm01234567890123456?" becomes ";INM01234567890123456?", then
        // ";1234567890123456?" once the prefix is removed, then "1234567890123456". The prefix is
        // removed first so that its zero is not counted among the digits.
        val cardId = scannedData
            .uppercase(Locale.getDefault())
            .replace("INM0", "")
            .replace(Regex("[^\\d]"), "")
            .trim { it <= ' ' }

        if (cardId.length != 16) {
            LOGGER.debug("Scanning card ID failed: $scannedData")
            return false
        }

        LOGGER.info("Scanned card ID: $cardId")
        val sb = StringBuilder(cardId)
        // The id setter removes these spaces again, so id ends up as the plain 16 digits.
        id = sb.substring(0,4) + " " + sb.substring(4,8) + " " + sb.substring(8,12) + " " + sb.substring(12,16)
        return true
    }

    override fun toBarcodeData(): String {
        // fillByBarcodeData strips this form back to the same digits.
        return ";INM0$id?"
    }

    /**
     * @return id с дополнительными пробелами, для удобства пользователя
     */
    fun getPrettyId(): String {
        // "1234567890123456" gives "1234 5678 9012 3456"; an id of any other length is returned
        // unchanged.
        return if (id.isNotEmpty() && id.length == 16)
            "${id.substring(0,4)} ${id.substring(4,8)} ${id.substring(8,12)} ${id.substring(12,16)}"
        else
            id
    }

    override fun checkField(fieldId: Int, subjectVerifyResult: SubjectVerifyResult) {
        val getResStr = { res: Int -> App.getRes().getString(res) }

        when (fieldId) {
            VERIFY_ID_FIELD -> {
                // An empty id gets only code 1, and the length check giving code 2 runs only for a
                // non-empty id. Other field ids register nothing.
                if (id.isEmpty()) {
                    subjectVerifyResult.regError(
                        fieldId,
                        getResStr(R.string.dara_card_check_field_msg_empty_id),
                        VERIFY_FAILED_EMPTY_DARA_CARD_ID
                    )
                } else if (id.length != 16) {
                    subjectVerifyResult.regError(
                        fieldId,
                        getResStr(R.string.dara_card_check_field_msg_bad_id_length),
                        VERIFY_FAILED_DARA_CARD_ID_NOT_16
                    )
                }
            }
        }
    }

    override fun getFieldsIds(): IntArray {
        return intArrayOf(VERIFY_ID_FIELD)
    }

    override fun toString(): String {
        return "DaraCard(id='${getPrettyId()}')"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DaraCard) return false

        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        if (dest != null) {
            dest.writeString(id)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DaraCard> {
        const val VERIFY_ID_FIELD             = 1
        const val VERIFY_FAILED_EMPTY_DARA_CARD_ID     = 1
        const val VERIFY_FAILED_DARA_CARD_ID_NOT_16     = 2
        private val LOGGER = LoggerFactory.getLogger(DaraCard::class.java)

        override fun createFromParcel(parcel: Parcel): DaraCard {
            return DaraCard(parcel)
        }

        override fun newArray(size: Int): Array<DaraCard?> {
            return arrayOfNulls(size)
        }
    }

}
