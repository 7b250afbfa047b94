/*
 * Starts the scanner activity for a result with the requested barcode formats, then turns the
 * returned result code and intent into a BarCodeResult. Callers must pass their onActivityResult
 * arguments to processActivityResult, which filters by request code first.
 */
package com.mitera.kassa.lite.barcode.scanner

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AppCompatActivity

class BarcodeScanner {
    /**
     * Holds a status code and the scanned text or error message. The code-only constructor leaves
     * the data empty, and the string constructor starts as OK until the code is overwritten.
     */
    class BarCodeResult {
        var resultCode = RESULT_CODE_OK
        var resultData = ""
            private set

        constructor(resultCode: Int) {
            this.resultCode = resultCode
        }

        constructor(barCode: String) {
            this.resultData = barCode
        }

        companion object {
            const val RESULT_CODE_OK = 0
            const val RESULT_CODE_CANCEL = 1
            const val RESULT_CODE_UNKNOWN_ERROR = 10
            const val RESULT_CODE_SCANNER_ERROR = 11
            const val RESULT_CODE_NO_CAMERA_PERMISSIONS = 12
            const val RESULT_CODE_NO_SCANNER_REQUEST = 13
            const val RESULT_CODE_EMPTY_INTENT_CONTENT = 14
        }
    }

    companion object {

        @JvmStatic
        fun openScanner(activity: Activity, scannable: BarcodeScannable) {
            openScanner(activity, scannable.getBarcodeFormats())
        }

        @JvmStatic
        fun openScanner(activity: Activity, formats: IntArray) {
            val scannerIntent = Intent(activity, BarcodeScannerActivity::class.java)
            // Intent extras accept only an ArrayList of integers, so the IntArray is boxed here;
            // the activity converts it back.
            scannerIntent.putIntegerArrayListExtra(BarcodeScannerActivity.BUNDLE_KEY_BAR_CODE_FORMAT_INDEX_LIST, ArrayList<Int>(formats.toList()))
            activity.startActivityForResult(scannerIntent, BarcodeScannerActivity.REQUEST_CODE_SCANN)
        }

        /**
         * Handle onActivityResult from barcode scanner scan request
         */
        @JvmStatic
        fun processActivityResult(requestCode: Int, resultCode: Int, data: Intent?): BarCodeResult {
            // Results from other requests are flagged so callers can ignore them without reading
            // the data.
            if (requestCode != BarcodeScannerActivity.REQUEST_CODE_SCANN) {
                return BarCodeResult(BarCodeResult.RESULT_CODE_NO_SCANNER_REQUEST)
            }

            // Both a cancelled activity and a missing intent count as a cancel.
            if (resultCode == AppCompatActivity.RESULT_CANCELED || data == null) {
                return BarCodeResult(BarCodeResult.RESULT_CODE_CANCEL)
            }

            // A missing extra becomes an empty string, so resultData is never null.
            val barCodeData = data.getStringExtra(BarcodeScannerActivity.ACTIVITY_RESULT_INTENT_CONTENT) ?: ""

            val result = BarCodeResult(barCodeData)

            // The activity also puts error messages in the content extra. Example: result code 11
            // gives RESULT_CODE_SCANNER_ERROR with the error message as resultData.
            result.resultCode = when (resultCode) {
                AppCompatActivity.RESULT_OK -> {
                    // An OK result with no text is reported as a separate code rather than as
                    // success.
                    if (barCodeData.isEmpty()) {
                        BarCodeResult.RESULT_CODE_EMPTY_INTENT_CONTENT
                    } else {
                        BarCodeResult.RESULT_CODE_OK
                    }
                }
                BarcodeScannerActivity.ACTIVITY_RESULT_CODE_ERROR_SCANNER -> BarCodeResult.RESULT_CODE_SCANNER_ERROR
                BarcodeScannerActivity.ACTIVITY_RESULT_CODE_ERROR_NO_CAMERA_PERMISSIONS -> BarCodeResult.RESULT_CODE_NO_CAMERA_PERMISSIONS
                else -> // may not occurred
                    BarCodeResult.RESULT_CODE_UNKNOWN_ERROR
            }

            return result
        }
    }
}
