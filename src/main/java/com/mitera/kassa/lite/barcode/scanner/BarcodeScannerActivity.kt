/*
 * Camera screen that reads the requested barcode formats from its intent and checks or requests
 * camera permission on each start. It then subscribes to the BarcodeView's detections on the main
 * thread. The first barcode beeps and finishes with RESULT_OK and the value. Scanner errors and
 * refused permission finish with custom result codes, and back finishes as cancelled. All outcomes
 * put their text under ACTIVITY_RESULT_INTENT_CONTENT for BarcodeScanner.processActivityResult.
 * The subscription is disposed in onStop and before each new one, so only one is active.
 */
package com.mitera.kassa.lite.barcode.scanner

import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.ImageButton
import com.bobekos.bobek.scanner.BarcodeView
import com.mitera.kassa.lite.R
import com.google.android.gms.vision.barcode.Barcode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlin.Pair
import org.slf4j.LoggerFactory

class BarcodeScannerActivity : AppCompatActivity() {

    private var mDisposable: Disposable? = null
    private var formats: IntArray = intArrayOf()
    /**
     * Kept across restarts so a new subscription in scann reapplies the user's flash choice.
     */
    private var flashStateEnable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_scanner)

        formats = intent.getIntegerArrayListExtra(BUNDLE_KEY_BAR_CODE_FORMAT_INDEX_LIST).toIntArray()

        // An empty format list is rejected when the activity is created.
        if (formats.isEmpty()) {
            throw IllegalArgumentException("BarcodeFormat list must contains at least one bar code format")
        }

        setUpFlashBtn()
    }

    private fun setUpFlashBtn(){
        findViewById<ImageButton>(R.id.flashButton).setOnClickListener {
            // Toggles the flag and button icon, then applies the new state to the live camera
            // view.
            if(this.flashStateEnable){
                it.setBackgroundResource(R.drawable.baseline_flash_off_white_36dp)
                this.flashStateEnable = false
            }else{
                it.setBackgroundResource(R.drawable.baseline_flash_on_white_36dp)
                this.flashStateEnable = true
            }

            findViewById<BarcodeView>(R.id.barcodeView).setFlash(this.flashStateEnable)
        }
    }


    override fun onStart() {
        super.onStart()
        // Scanning starts here only when permission is already granted. Otherwise it starts from
        // onRequestPermissionsResult.
        if (isCameraPermissionsGranted()) {
            scann()
        } else {
            requestCameraPermissions()
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops detection while the activity is not visible; onStart subscribes again.
        mDisposable?.dispose()
    }

    @Deprecated("No longer used")
    private fun detectFrameAspectRatio(formats: IntArray): Pair<Float, Float> {
        val squareBarCodes = arrayOf(Barcode.QR_CODE, Barcode.AZTEC, Barcode.DATA_MATRIX, Barcode.PDF417)
        // square frame only when every requested format is a square one
        val allSquare = { formats.all { squareBarCodes.contains(it) } }

        // Example: QR_CODE alone gives 1:1, while QR_CODE with EAN_13 gives 1:0.6.
        return if (allSquare()) {
            Pair(1f, 1f)
        } else {
            Pair(1f, 0.6f)
        }
    }

    private fun scann() {
        //Configurations for detecting barcodes

        mDisposable?.dispose()
        // Delivery on the main thread lets the callbacks beep, set the result and finish safely.
        mDisposable = findViewById<BarcodeView>(R.id.barcodeView)
                .setBarcodeFormats(*formats)
                .setAutoFocus(true)
                .setFlash(this.flashStateEnable)
                .getObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            doneSuccess(it.displayValue)
                        }
                ) {
                    doneError(ACTIVITY_RESULT_CODE_ERROR_SCANNER, it.message.toString())
                }
    }

    override fun onBackPressed() {
        setResult(AppCompatActivity.RESULT_CANCELED)
        super.onBackPressed()
    }

    private fun doneSuccess(result: String) {
        playBeep()
        done(AppCompatActivity.RESULT_OK, result)
    }

    /**
     * The message is logged only when DEBUG_MODE is on, but it is always returned in the result
     * intent.
     */
    private fun doneError(errorCode: Int, msg: String = "") {
        if (DEBUG_MODE) {
            LOGGER.error(msg)
        }
        done(errorCode, msg)
    }

    private fun playBeep() {
        // Volume is on ToneGenerator's 0 to 100 scale, and the duration is in milliseconds. The
        // generator is released once the tone has played.
        val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, BEEP_VOLUME)
        toneGenerator.startTone(BEEP_TONE, BEEP_DURATION)
        // The generator is released after the tone's duration, on the main looper.
        Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, BEEP_DURATION.toLong())
    }

    private fun done(resultCode: Int, result: String) {
        val intent = Intent()
        intent.putExtra(ACTIVITY_RESULT_INTENT_CONTENT, result)
        setResult(resultCode, intent)
        finish()
    }

    @Suppress("SpellCheckingInspection")
    private fun isCameraPermissionsGranted(): Boolean = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)

    private fun requestCameraPermissions(){
        ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), CAMERA_PERMISSIONS_REQUEST_CODE)
    }

    @Suppress("SpellCheckingInspection")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when(requestCode){
            CAMERA_PERMISSIONS_REQUEST_CODE -> {
                // The array is checked for emptiness before reading the first grant result.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scann()
                } else {
                    doneError(ACTIVITY_RESULT_CODE_ERROR_NO_CAMERA_PERMISSIONS)
                }
            }
        }

    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(BarcodeScannerActivity::class.java)
        /**
         * barcode collection to scann
         */
        const val BUNDLE_KEY_BAR_CODE_FORMAT_INDEX_LIST = "bar_code_format_index_list"

        /**
         * BarcodeScanner uses this code both to launch the activity and to recognise its result.
         */
        const val REQUEST_CODE_SCANN = 15151
        /**
         * barcode scanners result
         */

        const val ACTIVITY_RESULT_INTENT_CONTENT = "code_entry"
        /**
         * These must stay distinct from RESULT_OK and RESULT_CANCELED, because BarcodeScanner
         * tells outcomes apart by result code.
         */
        const val ACTIVITY_RESULT_CODE_ERROR_SCANNER = 11
        const val ACTIVITY_RESULT_CODE_ERROR_NO_CAMERA_PERMISSIONS = 12
        private const val DEBUG_MODE = false


        private const val BEEP_VOLUME = 100
        private const val BEEP_TONE = 92
        private const val BEEP_DURATION = 150

        /**
         * Kept separate from REQUEST_CODE_SCANN because it only tags the permission request made
         * by this activity.
         */
        private const val CAMERA_PERMISSIONS_REQUEST_CODE = 15032
    }
}
