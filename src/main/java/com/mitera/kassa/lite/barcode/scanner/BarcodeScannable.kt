package com.mitera.kassa.lite.barcode.scanner

import org.json.JSONException

/**
 * Implementations must return at least one format from getBarcodeFormats, because
 * BarcodeScannerActivity throws on an empty list.
 */
interface BarcodeScannable {
    /**
     * @return definitions of barcodes which object class reading from clients qr_code
     * @see com.google.android.gms.vision.barcode.Barcode barcode interface to get qr_code definitions
     */
    fun getBarcodeFormats(): IntArray

    /**
     * Convert to Java JSON Object and return as String.
     *
     * @return java json string of scannable object
     */
    @Throws(JSONException::class)
    fun toBarcodeData(): String

    /**
     * Fill similar object by scanned barcode json String
     *
     * @param scannedData json data representation of scannable object
     * @return true if field set or false if not
     */
    fun fillByBarcodeData(scannedData: String): Boolean
}
