/*
 * Drives a payment screen that builds an online payment from the payload in its start intent and
 * shows an SMS step first. On continue it verifies the payment data locally and asks the server
 * whether the payment can be made. It then shows a payment step with the covered and remaining
 * amounts. On done it records the payment as in progress and sends the payment request. Success
 * finishes with RESULT_OK, and a wrong SMS code goes back to the SMS step. A loading overlay
 * blocks input during each request, and back or cancel must be pressed twice to leave.
 */
package com.mitera.kassa.lite.dara.payment

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.dara.canpay.CanPayRd
import com.mitera.kassa.lite.api.dara.canpay.CanPayRm
import com.mitera.kassa.lite.api.dara.payment.DaraPayment
import com.mitera.kassa.lite.api.dara.payment.online.DaraOnlinePayment
import com.mitera.kassa.lite.api.dara.payment.online.OnlinePaymentRequestManager
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.app.BaseAppActivity
import com.mitera.kassa.lite.app.BigToast
import com.mitera.kassa.lite.app.component.DoubleClickComponent
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.dara.history.chronicler.`object`.OnlinePaymentM2ChrObj
import com.mitera.kassa.lite.dara.payment.payment.PaymentPaymentFragment
import com.mitera.kassa.lite.dara.payment.sms.PaymentSmsFragment
import com.mitera.kassa.lite.network.request.HttpRequest
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.verifier.DataVerifier

class DaraPaymentActivity : BaseAppActivity(), DaraPaymentActivityInterface, DoubleClickComponent.DoubleClickListener {

    companion object {
        /**
         * Intent extra key under which the caller must put a Parcelable DaraPayment; onCreate
         * throws without it.
         */
        const val BUNDLE_KEY_DARA_PAYLOAD = "dara_payload"
        const val ACTIVITY_REQUEST_CODE = 3324
    }

    /**
     * Overlay toggled by showLoading; while it is visible, its empty click listener swallows taps
     * meant for the screen below.
     */
    private var loadingView: FrameLayout?= null

    /**
     * Set once in onCreate from the intent payload and shared with the fragments through
     * getDaraPayment.
     */
    private var onlinePayment: DaraOnlinePayment?= null
    private var currentFragment : DaraPaymentFragment?= null
    private val doubleClickComponent = DoubleClickComponent(this)
    /**
     * Handle of the latest payment request, kept so that a new payment request or a double-click
     * exit can cancel it.
     */
    private var lastPaymentRequest : HttpRequest<DaraOnlinePayment>?= null

    // Activity call.
    // ******************
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        loadingView = findViewById(R.id.loading_view)

        // The screen can't work without its payload, so a missing intent or extra fails at once
        // with an exception.
        val startIntent = intent ?: throw IllegalArgumentException("Start intent cannot be null")

        // Verify dara payment
        val daraPayload = startIntent.getParcelableExtra<DaraPayment>(BUNDLE_KEY_DARA_PAYLOAD) ?:
                throw IllegalArgumentException("BUNDLE_KEY_DARA_PAYLOAD cannot be empty")
        onlinePayment = DaraOnlinePayment(daraPayload)                    // Set daraPayment attr
        onlinePayment?: throw IllegalArgumentException("Start intent must contain DaraPayload")

        // Go to initial frag and show
        goSmsFragment()
    }
    // ******************
    private fun setUpTabFragment(frag: DaraPaymentFragment, tag: String) {
        // Remembered so that a double-click exit can notify the visible step.
        currentFragment = frag
        // commitAllowingStateLoss lets a network callback swap fragments even after state is
        // saved; such a swap may not survive a restore. The tag is the one the lookups use.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, frag, tag).commitAllowingStateLoss()
    }

    override fun showLoading(show: Boolean) {
        loadingView?.visibility = if(show) View.VISIBLE else View.GONE
        loadingView?.setOnClickListener(if (show) View.OnClickListener { } else null)   // Block clicks when show.
    }
    // Sms fragment.
    // ******************
    private fun goSmsFragment() {
        // Reuses the fragment already added under the SMS tag and skips the transaction when that
        // fragment is on screen; the cast throws if the tagged fragment isn't a
        // DaraPaymentFragment.
        var frg = supportFragmentManager.findFragmentByTag(PaymentSmsFragment.FRAGMENT_TAG)
        frg = frg ?: PaymentSmsFragment()
        if(!frg.isVisible) setUpTabFragment(frg as DaraPaymentFragment, PaymentSmsFragment.FRAGMENT_TAG)
    }
    // Payment fragment.
    // Must be started after sms sessions obtained.
    // ******************
    private fun goPaymentFragment(payedByDara: Coin, leftToPay: Coin) {
        var frg = supportFragmentManager.findFragmentByTag(PaymentPaymentFragment.FRAGMENT_TAG)
        // A fragment found under the tag is reused with its original arguments, so new amounts
        // reach only a freshly created payment fragment.
        frg = frg ?: PaymentPaymentFragment().apply {
            arguments = Bundle().apply {
                putParcelable("payed", payedByDara)
                putParcelable("ltp", leftToPay)
            }
        }
        setUpTabFragment(frg as DaraPaymentFragment, PaymentPaymentFragment.FRAGMENT_TAG)
    }
    // Done
    // ******************
    private fun onDone(saveResult: Boolean) {
        // The caller gets RESULT_OK only after a successful payment; a double-click exit always
        // gives RESULT_CANCELED.
        setResult(if(saveResult) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        finish()
    }
    // PED clicks
    // ******************
    override fun onBackPressed() {
       // Back goes through the double-click component instead of closing the screen at once.
       doubleClickComponent.click()
    }
    override fun onContinueClick() {
        onlinePayment?.let { payment ->
            val verifingRes = DataVerifier(payment).verify()
            if(verifingRes.isOk) {
                // Check can pay
                checkCanPay(payment) { canPaySuccess ->
                    goPaymentFragment(canPaySuccess.payedByDara, canPaySuccess.leftToPay)
                }
            }else {
                BigToast.makeText(
                        this,
                        verifingRes.getFirstFailed().message,
                        Toast.LENGTH_LONG
                ).show()
            }
        }
    }
    override fun onDoneClick(payedByDara: Coin, leftToPay: Coin) {
        onlinePayment?.let {
            // The payment is saved with the Chronicler as IN_PROGRESS before the request is sent,
            // together with the expected split.
            OnlinePaymentM2ChrObj(it).apply {
                this.probPayedByDara = payedByDara
                this.probLeftToPay = leftToPay
                Chronicler.getInstance(this@DaraPaymentActivity).addOrUpdate(
                        chronicleObject = this,
                        state = ChronicleObject.State.IN_PROGRESS
                )
            }
            onlinePayment?.let { current -> it.price = current.price }
            requestPayment(it)                                                   // Request payment
        }
    }
    override fun onCancelClick() {
        doubleClickComponent.click()
    }
    /* *****************
     Double click listener */
    override fun onSingleClicked() {
        // The first press only warns that a second press will leave the screen.
        val waString = getString(R.string.payment_screen_msg_double_click_to_back)
        BigToast.makeText(this, waString, Toast.LENGTH_SHORT).show()
    }
    override fun onDoubleClicked() {
        // The order is: notify the fragment, then cancel any pending payment request, then finish
        // with a cancelled result.
        currentFragment?.onBackPressed()        // Notify fragment about leaving.
        lastPaymentRequest?.let {
            OnlinePaymentRequestManager.getInstance().cancelRequest(
                    context = this,
                    httpRequest = it   // If is requesting
            )
        }
        // Close
        onDone(saveResult = false)
    }
    // Requests
    // ******************
    private fun checkCanPay(onlinePayment: DaraOnlinePayment, then: (resSucc: CanPayRm.Response) -> Unit) {
        // Shared by onFailed and onError: it hides the overlay and shows the server's message.
        val errAction = { errMsg: String ->
            showLoading(false)
            BigToast.makeText(this, errMsg, Toast.LENGTH_LONG).show()
        }

        val canPayRd = CanPayRd(
                seller = onlinePayment.seller,
                buyer = onlinePayment.buyer,
                smsSession = onlinePayment.smsSession,
                sum = onlinePayment.price
        )
        val canPayCall = object : RequestCallback<CanPayRm.Response> {
            override fun onSuccess(responce: CanPayRm.Response) {
                showLoading(false)
                then(responce)
            }
            override fun onFailed(errorRes: ReqBadResponse) {
                errAction(errorRes.message)
            }
            override fun onError(errorRes: ReqBadResponse) {
                errAction(errorRes.message)
            }
        }
        // The overlay goes up before sending and stays up until one of the callbacks hides it.
        showLoading(true)
        CanPayRm.getInstance().newRequest(this, canPayRd, canPayCall)
    }
    // Request payment
    // Make payment request, show loading, result or error text.
    private fun requestPayment(onlinePayment: DaraOnlinePayment) {
        showLoading(true)
        // Any payment request still tracked is cancelled through the manager before the new one is
        // sent.
        OnlinePaymentRequestManager.getInstance().apply {                     // Cancel if prev req
            lastPaymentRequest?.let { cancelRequest(httpRequest = it, context = this@DaraPaymentActivity) }
        }

        // Success and Fail callbacks.
        fun errAction(errMsg: String) {
            BigToast.makeText(this, errMsg, Toast.LENGTH_LONG).show()
        }
        val paymentCall = object : RequestCallback<Coin> {
            override fun onSuccess(responce: Coin) {
                // Success toast.
                val waString = getString(R.string.payment_screen_msg_payment_success)
                BigToast.makeText(this@DaraPaymentActivity, waString, Toast.LENGTH_SHORT).show()
                showLoading(false)
                // The returned Coin is not used; success simply closes the screen with RESULT_OK.
                onDone(true)
            }
            override fun onFailed(failedRes: ReqBadResponse) {
                showLoading(false)
                errAction(failedRes.message)
                // A wrong SMS code sends the user back to the SMS step, while other failures keep
                // the payment step open.
                if(failedRes.type == OnlinePaymentRequestManager.BadType.WrongSmsCode) goSmsFragment()
            }
            override fun onError(errorRes: ReqBadResponse) {
                showLoading(false)
                errAction(errorRes.message)
            }
        }

        // Send Request
        lastPaymentRequest = OnlinePaymentRequestManager.getInstance().newRequest(
                context = this,
                requestData = onlinePayment,
                callback = paymentCall
        )
    }

    /**
     * Throws if it is called before onCreate has set the payment.
     */
    override fun getDaraPayment(): DaraOnlinePayment = onlinePayment!!
}
