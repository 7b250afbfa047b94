/*
 * Holds a seller account made of an id, a key and a currency, which can be loaded from and saved
 * to preferences, filled from a scanned QR code holding JSON, checked field by field by the
 * verifier and passed through a Parcel. readSettings and saveSetting share the keys "seller_id",
 * "seller_key" and "currency_v2", and the last of these stores the currency as Gson JSON. Barcode
 * exchange carries only the id and key, so the currency comes from preferences or the Parcel.
 * checkField reports empty fields and, for the currency, also whether Bank has loaded it.
 */
package com.mitera.kassa.lite.api

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.vision.barcode.Barcode
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.finance.Bank
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.barcode.scanner.BarcodeScannable
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer
import com.mitera.kassa.lite.verifier.DataVerifier
import com.mitera.kassa.lite.verifier.SubjectVerifyResult
import com.mitera.kassa.lite.verifier.VerifypableSubject
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.json.JSONException
import org.json.JSONObject

/**
 * Seller
 *
 * Объект-обертка аккаунта продавца.
 *
 */
class Seller() : Parcelable, BarcodeScannable, VerifypableSubject {
    var id: String = ""
    var key: String = ""
    var currency: Currency = Currency(Currency.Tag.NULL)

    constructor(parcel: Parcel) : this() {
        // Reads the id, the key and then the currency in the same order writeToParcel writes them;
        // a null value throws.
        id = parcel.readString()!!
        key = parcel.readString()!!
        currency = parcel.readParcelable<Currency>(Currency::class.java.classLoader)!!
    }

    override fun checkField(fieldId: Int, subjectVerifyResult: SubjectVerifyResult) {
        val getResStr = { res: Int -> App.getRes().getString(res) }

        when(fieldId) {
            VERIFY_FIELD_ID -> {
                if (id.isEmpty()) {
                    subjectVerifyResult.regError(
                        fieldId,
                        getResStr(R.string.seller_check_field_msg_empty_id),
                        VERIFY_FAILED_SELLER_ID
                    )
                }
            }
            VERIFY_FIELD_KEY -> {
                if (key.isEmpty()) {
                    subjectVerifyResult.regError(
                        fieldId,
                        getResStr(R.string.seller_check_field_msg_empty_key),
                        VERIFY_FAILED_SELLER_KEY
                    )
                }
            }
            VERIFY_FIELD_CURRENCY -> {
                // The currency's own tag check runs first through DataVerifier on the same result
                // object. The exchange-rate check below runs regardless, so both errors can be
                // registered for one currency.
                DataVerifier(currency, subjectVerifyResult).verify(Currency.VERIFY_FIELD_TAG)

                if (! Bank.getInstance().isLoaded(currency))
                    subjectVerifyResult.regError(
                        fieldId,
                        getResStr(R.string.seller_check_field_msg_currency_rate_not_loaded),
                        VERIFY_FAILED_NO_EXCHANGE_RATE
                    )
            }
        }
    }

    override fun getFieldsIds(): IntArray {
        return intArrayOf(VERIFY_FIELD_ID, VERIFY_FIELD_KEY, VERIFY_FIELD_CURRENCY)
    }

    /**
     * Читает из настроек данные продавца
     *
     * @param context Контекст приложения Android, используется для доступа к
     * настройкам, см. [com.mitera.kassa.lite.storage.PreferencesStorageExplorer]
     * @return Возвращает сам себя, теперь заполненный
     */
    fun readSettings(context: Context): Seller {
        val preferences = PreferencesStorageExplorer.getInstance(context)
        // A missing preference leaves the field empty, which checkField reports and which makes
        // isSetUp return false.
        id = preferences.getString("seller_id", "")
        key = preferences.getString("seller_key", "")
        val currencyJSON = PreferencesStorageExplorer.getInstance(context).getString(CURRENCY_PREFERENCE_KEY, "")
        // A non-blank "currency_v2" value is parsed with Gson. Malformed JSON is ignored and the
        // current currency is kept, and the older "currency_tag" is not read in that case.
        if (!currencyJSON.isBlank()) {
            try {
                currency = Gson().fromJson(currencyJSON, Currency::class.java)
            } catch (ignored: JsonSyntaxException) {}
        } else if (preferences.getString("currency_tag", "").isNotBlank()) {
            // Если настройка "currency_v2" пуста, берём тег валюты из старой настройки "currency_tag"
            currency = Currency(preferences.getString("currency_tag", ""))
        }
        // Returning this allows Seller().readSettings(context) in one expression.
        return this
    }

    /**
     * Сохраняет информацию об аккаунте
     *
     * Сохраняет информацию об аккаунте продавца
     *
     * @param context Контекст приложения Android, используется для доступа к настройкам, см. [com.mitera.kassa.lite.storage.PreferencesStorageExplorer]
     */
    fun saveSetting(context: Context) {
        val preferences = PreferencesStorageExplorer.getInstance(context)
        preferences.saveString("seller_id", id)
        preferences.saveString("seller_key", key)
        // The currency is always written under "currency_v2", so a later readSettings takes the
        // JSON branch rather than reading "currency_tag".
        preferences.saveString(CURRENCY_PREFERENCE_KEY, Gson().toJson(currency))
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        if (dest != null) {
            dest.writeString(id)
            dest.writeString(key)
            dest.writeParcelable(currency, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        // Shows only the key's length, so a 12-character key prints as key='**12**'.
        return "Seller(tag='$id', key='**${key.length}**')"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Seller) return false

        if (id != other.id) return false
        if (key != other.key) return false
        if (currency != other.currency) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Combines the same three fields that equals compares, using the multiplier 31, so equal
        // sellers get equal hash codes.
        result = 31 * result + key.hashCode()
        result = 31 * result + currency.hashCode()
        return result
    }

    override fun getBarcodeFormats(): IntArray {
        return intArrayOf(Barcode.QR_CODE)
    }

    override fun fillByBarcodeData(scannedData: String): Boolean {
        // Text that does not parse as a JSON object returns false and leaves the seller unchanged.
        val json = try { JSONObject(scannedData) } catch (ex: Exception) { return false }

        // optString gives null when the name is absent. Both are read before either is assigned,
        // so a code lacking one of them leaves the key and id unchanged.
        val key: String? = json.optString("key", null)
        val id: String? = json.optString("id", null)
        if (key != null && id != null) {
            this.key = key
            this.id = id
        } else return false

        // Both values are already assigned at this point, so {"key":"","id":"7"} sets the key to
        // "" and the id to "7" yet returns false.
        return this.key.isNotEmpty() && this.id.isNotEmpty()
    }

    @Throws(JSONException::class)
    override fun toBarcodeData(): String {
        // Only the key and id are written, which matches what fillByBarcodeData reads; the
        // currency is not part of the code.
        return JSONObject().apply {
            put("key", key)
            put("id", id)
        }.toString()
    }

    fun isSetUp(): Boolean {
        // Unlike checkField, this does not ask Bank whether the currency rate is loaded.
        return id.isNotEmpty() && key.isNotEmpty() && ! currency.isNull()
    }

    companion object CREATOR : Parcelable.Creator<Seller> {
        /**
         * Field ids and failure codes share the values 1 to 3, but they are separate constants
         * passed as different arguments of regError.
         */
        const val VERIFY_FIELD_ID       = 1
        const val VERIFY_FAILED_SELLER_ID       = 1
        const val VERIFY_FIELD_KEY      = 2
        const val VERIFY_FAILED_SELLER_KEY      = 2
        const val VERIFY_FIELD_CURRENCY = 3
        const val VERIFY_FAILED_NO_EXCHANGE_RATE = 3
        private const val CURRENCY_PREFERENCE_KEY = "currency_v2"

        override fun createFromParcel(parcel: Parcel): Seller {
            return Seller(parcel)
        }

        override fun newArray(size: Int): Array<Seller?> {
            return arrayOfNulls(size)
        }
    }

}
