/*
 * Produces the QR payload for an offline sale discount. encodeForOfflineSale writes the inherited
 * sale fields into JSON, toBarcodeData encrypts that JSON with Encryptor, and getBarcodeFormats
 * restricts the barcode to QR codes. fillByBarcodeData returns false for any input, and parcel
 * contents are read through the inherited readFromParcel.
 */
package com.mitera.kassa.lite.api.dara.discount.qr

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.vision.barcode.Barcode
import com.mitera.kassa.lite.api.dara.discount.DaraDiscount
import com.mitera.kassa.lite.app.encryption.Encryptor
import com.mitera.kassa.lite.barcode.scanner.BarcodeScannable

import org.json.JSONObject

class DaraQRDiscount : DaraDiscount, BarcodeScannable {

    constructor() : super()

    constructor(parcel: Parcel) : this()
    
    override fun getBarcodeFormats(): IntArray = intArrayOf(Barcode.QR_CODE)
    
    override fun toBarcodeData(): String {
        val qrCodeData = encodeForOfflineSale()

        val encryptedData = Encryptor.encrypt("PLACEHOLDER_KEY_", qrCodeData)
        // When encryption returns null, the barcode data is an empty string rather than null.
        return encryptedData ?: ""
    }

    override fun fillByBarcodeData(scannedData: String): Boolean {
        return false
    }

    /**
     * item_id is written only when itemIdEnabled is set. The amount and its currency both come
     * from price.
     */
    private fun encodeForOfflineSale(): String {
        val jsonObject = JSONObject().apply {
            put(OFFLINE_SALE_KEY_TRANSACTION_ID, transactionId)
            // The buyer's login is fetched for the buyer's own login type.
            put(OFFLINE_SALE_KEY_BUYER_LOGIN, buyer.getLogin(buyer.getLoginType()))
            put(OFFLINE_SALE_KEY_DISCOUNT, discount)

            if (itemIdEnabled) {
                put(OFFLINE_SALE_KEY_ITEM_ID, itemId)
            }
            put(OFFLINE_SALE_KEY_PRICE, price.amount)
            put(OFFLINE_SALE_KEY_PRICE_TAG, price.currency.tag)
        }

        return jsonObject.toString()
    }

    /**
     * This Parcelable creator also holds the JSON key names that encodeForOfflineSale writes.
     */
    companion object CREATOR : Parcelable.Creator<DaraQRDiscount> {
        private const val OFFLINE_SALE_KEY_TRANSACTION_ID = "transaction_id"
        private const val OFFLINE_SALE_KEY_BUYER_LOGIN = "buyer_login"
        private const val OFFLINE_SALE_KEY_DISCOUNT = "discount"
        private const val OFFLINE_SALE_KEY_ITEM_ID = "item_id"
        private const val OFFLINE_SALE_KEY_PRICE = "price"
        private const val OFFLINE_SALE_KEY_PRICE_TAG = "currency"

        /**
         * The Parcel constructor reads nothing. All fields are filled by readFromParcel after
         * construction.
         */
        override fun createFromParcel(parcel: Parcel): DaraQRDiscount {
            return DaraQRDiscount(parcel).apply { readFromParcel(parcel) }
        }

        override fun newArray(size: Int): Array<DaraQRDiscount?> {
            // Returns a null-filled array of the requested size, as Parcelable array reading
            // expects.
            return arrayOfNulls(size)
        }
    }
}
