/*
 * Renders text as a square QR code bitmap of the configured pixel size, with black modules on a
 * white background. Encoding errors print a stack trace and give null instead of propagating.
 */
package com.mitera.kassa.lite.barcode.encoder

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix

class QREncoder(
    private val size: Int
) {
    @Throws(WriterException::class)
    fun encodeText(value: String): Bitmap? {
        try {
            // Null hints mean ZXing's default settings are used, and the matrix is requested at
            // size by size pixels.
            val bitMatrix: BitMatrix = MultiFormatWriter()
                    .encode(value, BarcodeFormat.QR_CODE, size, size, null/*hints*/)
            val width = bitMatrix.width
            val height = bitMatrix.height
            val pixels = IntArray(width * height)

            for (y in 0 until height) {
                val offset = y * width
                for (x in 0 until width) {
                    // The pixel array is row-major, so a row starts at y * width; a set module
                    // becomes black and an unset one white.
                    pixels[offset + x] = if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
                }
            }

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    companion object {
        /**
         * Java sees this as a static getter; only this class can change it.
         */
        @JvmStatic
        var MEDDLE_QR_SIZE = 512
            private set
    }
}
