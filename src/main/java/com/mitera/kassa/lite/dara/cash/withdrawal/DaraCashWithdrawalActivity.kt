package com.mitera.kassa.lite.dara.cash.withdrawal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.dara.cash.withdrawal.DaraCashWithdrawalPayload
import com.mitera.kassa.lite.api.dara.cash.withdrawal.DaraCashWithdrawalRequestManager
import com.mitera.kassa.lite.api.dara.code.DaraSmsCodeData
import com.mitera.kassa.lite.api.dara.code.SmsCodeRequestManager
import com.mitera.kassa.lite.app.BaseAppActivity
import com.mitera.kassa.lite.app.BigToast
import com.mitera.kassa.lite.app.component.SmsRequestTimerComponent
import com.mitera.kassa.lite.barcode.scanner.BarcodeScanner
import com.mitera.kassa.lite.barcode.scanner.BarcodeScannerActivity
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.verifier.DataVerifier
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.slf4j.LoggerFactory

/**
 * Dara-Cash Activity
 */
class DaraCashWithdrawalActivity : BaseAppActivity() {

    companion object {
        private val LOGGER = LoggerFactory.getLogger(DaraCashWithdrawalActivity::class.java)

        /**
         * Callers must put the DaraCashWithdrawalPayload under this key, or onCreate throws
         * IllegalArgumentException.
         */
        @JvmStatic
        val BUNDLE_KEY_DARA_PAYLOAD : String = "dara_withdrawal_payload"

        /** Activity request code */
        const val ACTIVITY_REQUEST_CODE : Int = 123
    }

    /** Done button */
    private var doneButton : Button? = null

    /** Loading overlay view */
    private var loadingView : FrameLayout? = null

    /** SMS-Code request button */
    private var reqSmsCodeButton : ImageButton? = null

    /** SMS-Code input */
    private var smsCodeEditText : EditText? = null

    /** Withdrawal payload */
    private var withdrawalPayload : DaraCashWithdrawalPayload? = null

    /** SMS-Session timer component */
    private var smsTimeComponent : SmsRequestTimerComponent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cash_withdrawal)

        // Init context objects
        loadingView = findViewById(R.id.loading_view)
        doneButton = findViewById(R.id.btn_done)
        smsCodeEditText = findViewById(R.id.et_sms_code)
        reqSmsCodeButton = findViewById(R.id.btn_request_sms_code)

        // Get Data from intent
        val startIntent = intent ?: throw IllegalArgumentException("Start intent cannot be null")

        // Get Collecting payload
        withdrawalPayload = startIntent.getParcelableExtra(BUNDLE_KEY_DARA_PAYLOAD)
        // Kept in a field so onActivityResult can fill it after the scanner returns.
        val payload = withdrawalPayload ?:
            throw IllegalArgumentException("Start intent must contain DaraCashWithdrawalPayload")



        // Check payload filled
        if(payload.isFilled) {
            // A filled payload skips the scanner and goes straight to SMS confirmation.
            afterWithdrawalPayloadArrived(payload)
        } else // If payload not filled then start QR-bill scanner
        {
            startQrBillScanner()
        }

    }


    //
    //
    // Contextual Methods -------------------------------------------------------------------------
    //

    /** Start QR-Bill Scanner (see [BarcodeScanner]) */
    private fun startQrBillScanner() {
        // The scanner gets its own empty payload; onActivityResult fills the payload read from the
        // start intent, not this instance.
        BarcodeScanner.openScanner(this, DaraCashWithdrawalPayload())
    }


    /** Start finalization after withdrawal payload arrived and checked */
    private fun afterWithdrawalPayloadArrived(payload: DaraCashWithdrawalPayload) {

        // Init
        initSmsSessionTimerListener(payload)

        // Set sms code request button listener
        reqSmsCodeButton?.setOnClickListener { requestSmsPin(this, payload) }

        // Get views
        val buyerIdentTextView : TextView = findViewById(R.id.text_buyer_ident)
        // The price is shown in an editable field; its text replaces the amount when the done
        // action succeeds.
        val priceValueEditText : EditText = findViewById(R.id.et_price_value)
        val currencyTagTextView : TextView = findViewById(R.id.text_currency_tag)

        // Init views
        buyerIdentTextView.text = payload.buyer.getDisplayLogin()
        priceValueEditText.setText(payload.price.displayAmount())
        currencyTagTextView.text = payload.price.currency.toString()

        // Done button click action
        val doneClick : () -> Unit = {
            // Set sms code to payload
            try {
                // The code is trimmed before it is stored; if storing it throws
                // NumberFormatException, the previous code stays and verification below decides.
                smsCodeEditText?.let { payload.smsSession.smsCode = it.text.toString().trim() }
            } catch (e : NumberFormatException) {
            }

            try {
                // The edited price replaces the amount before verification, so the amount that is
                // sent is the one checked. It is read back with the decimal comma the field is
                // shown with; text that does not parse as a double leaves the amount as it was.
                payload.price.amount = priceValueEditText.text.toString().trim { it <= ' ' }.replace(',', '.').toDouble()
            } catch (e : NumberFormatException) {
            }

            // If payload ok
            val verifyResult = DataVerifier(payload).verify(DaraCashWithdrawalPayload.VERIFY_FIELD_PRICE, DaraCashWithdrawalPayload.VERIFY_FIELD_SMS_CODE)
            if(verifyResult.isOk)
            {
                cashWithdrawalRequest(this, payload)
            } else
            {
                // Only the first failed check is shown, and the request is not sent.
                BigToast.makeText(this, verifyResult.getFirstFailed().message, Toast.LENGTH_LONG).show()
            }
        }

        // Set done button click listener
        doneButton?.setOnClickListener { doneClick() }

        // Set done button keyboard action listener
        smsCodeEditText?.setOnEditorActionListener { v, actionId, event ->
            if(actionId and EditorInfo.IME_MASK_ACTION != EditorInfo.IME_ACTION_UNSPECIFIED) {
                // Any editor action other than unspecified submits, for example the keyboard's
                // Done action; while a withdrawal request is loading it is consumed without sending
                // another.
                if (loadingView?.visibility != View.VISIBLE) doneClick()
                true
            }
            else false
        }
        smsCodeEditText?.requestFocus()

        // Request SMS-Code if SMS-Timer disabled or SMS not yet requested for current QR-bill
        if(smsTimeComponent == null || smsTimeComponent!!.isSmsRequestAvailable()) requestSmsPin(this, payload)

    }


    //
    //
    // Handle Results from QR-Bill Scanner Activity -----------------------------------------------------------
    //

    /** Handle QR-Bill scanner results */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // If not the scanner request code then super method
        if(requestCode != BarcodeScannerActivity.REQUEST_CODE_SCANN){
            // Results for other request codes go to the base activity untouched.
            super.onActivityResult(requestCode, resultCode, data)
            return

        }

        // Process scanner result
        val scanRes = BarcodeScanner.processActivityResult(requestCode, resultCode, data)
        // Result code 0 carries the scanned text and 1 closes without a message; any code not
        // listed here leaves the activity open with its views not set up.
        when(scanRes.resultCode) {
            BarcodeScanner.BarCodeResult.RESULT_CODE_OK -> // Required data arrived (by default qr-code text data)
            {
                // Check payload not null
                withdrawalPayload?.let {

                    // If payload filled by scanned data
                    if(it.fillByBarcodeData(scanRes.resultData) &&
                        checkQrBillData(it))
                    {
                        // The && runs checkQrBillData only when fillByBarcodeData succeeded, so an
                        // unfilled payload is never checked.
                        afterWithdrawalPayloadArrived(it) // Init views
                    }
                    else {
                        // If can't fill payload by scanned data finish with error
                        BigToast.makeText(this, getString(R.string.cash_withdrawal_screen_msg_bad_qr_bill), Toast.LENGTH_LONG).show()
                        // An unreadable or rejected bill closes the screen with RESULT_CANCELED.
                        onDone(false)
                    }
                }
            }

            BarcodeScanner.BarCodeResult.RESULT_CODE_CANCEL -> onDone(false)
            BarcodeScanner.BarCodeResult.RESULT_CODE_NO_CAMERA_PERMISSIONS -> {
                BigToast.makeText(this, getString(R.string.cash_withdrawal_screen_msg_no_camera_access), Toast.LENGTH_SHORT).show()
                onDone(false)
            }
            BarcodeScanner.BarCodeResult.RESULT_CODE_UNKNOWN_ERROR -> {
                // The scanner result code is shown in the message.
                BigToast.makeText(this, getString(R.string.cash_withdrawal_screen_msg_scanner_error_1, scanRes.resultCode), Toast.LENGTH_SHORT).show()
                onDone(false)
            }
            BarcodeScanner.BarCodeResult.RESULT_CODE_SCANNER_ERROR -> {
                // The scanner result code and result data are both shown in the message.
                BigToast.makeText(this, getString(R.string.cash_withdrawal_screen_msg_scanner_error_2, scanRes.resultCode, scanRes.resultData), Toast.LENGTH_LONG).show()
                onDone(false)
            }
            BarcodeScanner.BarCodeResult.RESULT_CODE_EMPTY_INTENT_CONTENT -> {
                BigToast.makeText(this, getString(R.string.cash_withdrawal_screen_msg_scanner_error_3, scanRes.resultCode), Toast.LENGTH_SHORT).show()
                onDone(false)
            }

        }

    }

    //
    //
    // Contextual Methods --------------------------------------------------------------------
    //

    /** Check QR-Bill data
     * @return TRUE if correct
     * */
    private fun checkQrBillData(payload: DaraCashWithdrawalPayload) : Boolean {

        // Only the first failed check is logged; the user sees the generic bad QR-bill message
        // from the caller.
        val verifyResult = DataVerifier(payload).verify(DaraCashWithdrawalPayload.VERIFY_FIELD_BUYER,
            DaraCashWithdrawalPayload.VERIFY_FIELD_PRICE, DaraCashWithdrawalPayload.VERIFY_FIELD_SELLER)

        return if (verifyResult.isOk) true
        else {
            LOGGER.debug("Check QR-Bill data failed: ${verifyResult.getFirstFailed().message}")
            false
        }

    }

    //
    //
    // Contextual Methods -------------------------------------------------------------------------
    //

    /** SMS-Session timer sub-routine
     * Gets views related to SMS-Session timer and init SMS-Session timer listener
     */
    private fun initSmsSessionTimerListener(withdrawalPayload: DaraCashWithdrawalPayload) {

        // Get views
        val smsTimerProgress : ProgressBar = findViewById<ProgressBar>(R.id.pb_sms_code_session_timeout) ?: return
        // If either timer view is missing, no timer component is created, and
        // afterWithdrawalPayloadArrived then requests an SMS code every time it runs.
        val smsSessionTimerText : TextView = findViewById<TextView>(R.id.text_sms_code_session_time) ?: return

        // Set sms session timer visible function
        val setSmsTimerVisible : (Boolean) -> Unit = { start ->
            if (start)
            {
                smsTimerProgress.visibility = View.VISIBLE
                smsSessionTimerText.visibility = View.VISIBLE
            } else {
                smsTimerProgress.visibility = View.INVISIBLE
                smsSessionTimerText.visibility = View.GONE
            }
        }

        // Set sms request button enabled function
        val enableSmsReqButton : (Boolean) -> Unit = { enable ->
            reqSmsCodeButton?.isEnabled = enable
            reqSmsCodeButton?.alpha = if (enable) 1f else 0.7f
        }

        // Create sms session timer component
        smsTimeComponent = SmsRequestTimerComponent(this, withdrawalPayload)
        smsTimeComponent?.actionType = "Dara-Cash"
        smsTimeComponent?.addListener(object : SmsRequestTimerComponent.SmsTimerStateUpdateListener {
            override fun onSmsTimerStateChange(start: Boolean) {
                // The request button stays disabled while the timer runs, so a new code cannot be
                // requested mid-session.
                setSmsTimerVisible(start)
                enableSmsReqButton(!start)
            }

            override fun onSmsTimerUpdate(millisUntilFinished: Long, maxMillis: Long) {
                // If timer completed
                if(millisUntilFinished == 0L)
                {
                    // At zero the request button is enabled again so a new code can be asked for;
                    // the progress bar and text keep their last update.
                    enableSmsReqButton(true)

                    BigToast.makeText(
                        this@DaraCashWithdrawalActivity,
                        getString(R.string.cash_withdrawal_screen_msg_sms_code_timeout),
                        Toast.LENGTH_LONG
                    ).show()

                } else
                {
                    // Long arithmetic with integer division gives a whole percentage, e.g. 45000
                    // of 60000 ms remaining is 75; maxMillis must be non-zero.
                    val progress = (100 * millisUntilFinished /maxMillis).toInt()
                    smsTimerProgress.progress = progress

                    // The remaining milliseconds are formatted as a time of day in UTC, so only
                    // minutes and seconds show, e.g. 90000 ms becomes "01:30".
                    val sdf = SimpleDateFormat("mm:ss", Locale.getDefault())
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    smsSessionTimerText.text = sdf.format(millisUntilFinished)

                }
            }


        })

        // Set initial timer state
        if(smsTimeComponent!= null && !smsTimeComponent!!.isSmsRequestAvailable()) {
            // A session that is still running for this payload shows the timer and keeps the
            // request button disabled.
            setSmsTimerVisible(true)
            enableSmsReqButton(false)
        }
        else {
            setSmsTimerVisible(false)
            enableSmsReqButton(true)
        }


    }

    /** Request SMS-Code from API */
    private fun requestSmsPin(context: Context, payload: DaraCashWithdrawalPayload) {

        // Create SMS-Code request data
        val smsCodeData = DaraSmsCodeData(payload.seller.key, payload.buyer)

        // Send request to get SMS Code
        BigToast.makeText(context, getString(R.string.cash_withdrawal_screen_msg_requesting_sms_code), Toast.LENGTH_SHORT).show()
        SmsCodeRequestManager.getInstance().newRequest(context, smsCodeData, object : RequestCallback<Long> {

            override fun onSuccess(responce: Long) {

                // Update SMS session duration
                payload.smsSession.duration = responce

                // Start timer
                smsTimeComponent?.onSmsReqSuccess(payload.smsSession)

                BigToast.makeText(context, getString(R.string.cash_withdrawal_screen_msg_have_requested_sms_code), Toast.LENGTH_LONG).show()
            }

            override fun onFailed(failedRes: ReqBadResponse) {
                BigToast.makeText(context, failedRes.message, Toast.LENGTH_LONG).show()
            }

            override fun onError(errorRes: ReqBadResponse) {
                BigToast.makeText(context, errorRes.message, Toast.LENGTH_LONG).show()
            }

        })


    }

    /** Send cash withdrawal request demand to API
     * @param context is context for BigToast (fitst param for methods [BigToast.makeText])
     * @param payload is obj with needed inputed data for demand request
     * */
    private fun cashWithdrawalRequest(context: Context, payload: DaraCashWithdrawalPayload) {

        // Start loading
        showLoading(true)

        // Create error action function
        val errorAction : (String) -> Unit = { errorTxt ->
            showLoading(false)
            BigToast.makeText(this, errorTxt, Toast.LENGTH_LONG).show()
        }


        // Send Cash-Withdrawal request to API
        DaraCashWithdrawalRequestManager.getInstance().newRequest(context, payload, object : RequestCallback<Any?> {

            override fun onSuccess(responce: Any?) {

                // The timer stops before the result is set; onDone stops it again, which changes
                // nothing once it is stopped.
                smsTimeComponent?.stop()

                // Show message
                BigToast.makeText(this@DaraCashWithdrawalActivity,
                    getString(R.string.cash_withdrawal_screen_msg_withdrawal_success, payload.price.displayCoin()),
                    Toast.LENGTH_LONG).show()

                showLoading(false)

                // Set ok result and finish
                onDone(true)

            }

            override fun onFailed(failedRes: ReqBadResponse) {
                errorAction(failedRes.message)
            }

            override fun onError(errorRes: ReqBadResponse) {
                errorAction(errorRes.message)
            }

        })
    }

    /** Enable done button */
    private fun enableDoneButton(enable: Boolean) {
        doneButton?.isEnabled = enable
        doneButton?.alpha = if (enable) 1f else 0.7f
    }

    /** Show loading */
    private fun showLoading(show: Boolean) {
        loadingView?.visibility = if (show) View.VISIBLE else View.GONE
        // While loading, the overlay consumes taps so the views beneath it, such as the done
        // button, cannot be pressed again.
        loadingView?.setOnClickListener(if (show) View.OnClickListener {  } else null)
    }

    /** On done button clicked of on payment operation cancel
     * @param saveResult should be set RESULT_OK if TRUE
     * */
    private fun onDone(saveResult: Boolean) {
        smsTimeComponent?.stop()
        // RESULT_OK only after a successful withdrawal; every error or cancel path passes false.
        setResult(if (saveResult) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        finish()
    }


}
