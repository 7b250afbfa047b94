/*
 * Collects the SMS code that confirms an online payment. It shows the price, the discount and an
 * optional item id, asks the server to send a code, and hands the typed code to the host activity.
 * SmsTimerViewController holds the resend state for a session id built from the payment data.
 * onViewCreated gives it the progress view, the resend button and a listener, and onStart and
 * onStop attach and detach it. A code is requested automatically only when the controller reports
 * that a new request is available. Timer state changes enable the resend button only once the
 * timer has finished.
 */
package com.mitera.kassa.lite.dara.payment.sms

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo.IME_MASK_ACTION
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.dara.code.DaraSmsCodeData
import com.mitera.kassa.lite.api.dara.code.SmsCodeRequestManager
import com.mitera.kassa.lite.api.dara.payment.online.DaraOnlinePayment
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.app.BigToast
import com.mitera.kassa.lite.app.view.SmsTimerViewController
import com.mitera.kassa.lite.app.view.TimerProgressView
import com.mitera.kassa.lite.app.view.edittext.SmsCodeEditText
import com.mitera.kassa.lite.dara.DiscountCalculator
import com.mitera.kassa.lite.dara.payment.DaraPaymentActivityInterface
import com.mitera.kassa.lite.dara.payment.DaraPaymentFragment
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.manager.RequestCallback

class PaymentSmsFragment : DaraPaymentFragment() {

    private var paymentActivity: DaraPaymentActivityInterface? = null
    private val smsTimerController = SmsTimerViewController()

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is DaraPaymentActivityInterface) {
            paymentActivity = context
        } else {
            throw IllegalArgumentException("Activity must implement DaraPaymentActivityInterface")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_payment_sms, container, false)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)

        smsTimerController.setTimerProgress(view!!.findViewById<TimerProgressView>(R.id.timerProgressView))
        smsTimerController.setBlockableView(view!!.findViewById<ImageButton>(R.id.requestSms))
        smsTimerController.addStateListener(TimerStateListener())

        // If the activity has no payment, no fields are filled and no click listeners are set.
        paymentActivity?.getDaraPayment()?.let { onPaymentData(rootView, it) }
    }

    override fun onStart() {
        super.onStart()
        smsTimerController.attach()
    }

    override fun onStop() {
        smsTimerController.detach()
        super.onStop()
    }

    private fun onPaymentData(rootView: View, paymentData: DaraOnlinePayment) {
        // The session is set up before isNewRequestAvailable is asked below, so that check
        // concerns this payment's session id.
        smsTimerController.setupForSession(getSessionId(paymentData))

        fillStaticTextFields(rootView, paymentData)

        view!!.findViewById<ImageButton>(R.id.requestSms).setOnClickListener {
            requestSmsCode(paymentData)
        }

        // The first code is sent without a tap, but only when the timer allows it.
        if (smsTimerController.isNewRequestAvailable()) {
            requestSmsCode(paymentData)
        }

        view!!.findViewById<Button>(R.id.continueButton)?.setOnClickListener {
            onContinueClick()
        }

        view!!.findViewById<SmsCodeEditText>(R.id.smsCode)?.let { editText ->
            editText.setOnEditorActionListener { _, actionId, _ ->
                if(actionId and IME_MASK_ACTION != 0) {
                    onContinueClick()
                    true
                } else false
            }
        }
    }

    /** Session id built from the buyer, the price amount and the discount. */
    private fun getSessionId(paymentData: DaraOnlinePayment): String {
        // Buyer hash, price amount and discount are joined with ":", e.g. 12345, 100.0 and 5 give
        // "12345:100.0:5". The same payment data always yields the same id, so the timer
        // controller can match the session.
        return paymentData.buyer.hashCode().toString() + ":" + paymentData.price.amount.toString() + ":" + paymentData.discount.toString()
    }

    private fun onContinueClick() {
        // Without a payment or an SMS session the code is not stored, but the activity is still
        // told to continue.
        paymentActivity?.getDaraPayment()?.smsSession?.let { session ->
            session.smsCode = view!!.findViewById<SmsCodeEditText>(R.id.smsCode).getText().toString()
        }
        paymentActivity?.onContinueClick()
    }

    private fun requestSmsCode(paymentData: DaraOnlinePayment) {
        // The code request is addressed by the seller's key and the buyer.
        val smsCodeData = DaraSmsCodeData(paymentData.seller.key, paymentData.buyer);
        // On success the server's session duration is written into the payment's SMS session
        // before the timer is updated.
        requestSmsPin(activity as Context, smsCodeData) { sessionDuration: Long ->
            paymentData.smsSession.duration = sessionDuration
        }
    }

    private fun fillStaticTextFields(rootView: View, onlinePayment: DaraOnlinePayment) {
        val textPrice: TextView = rootView.findViewById<View>(R.id.text_price) as TextView
        val textDiscountPercent: TextView = rootView.findViewById<View>(R.id.text_discount_percent) as TextView
        val textDiscountCurrency: TextView = rootView.findViewById<View>(R.id.text_discount_currency) as TextView

        textPrice.text = onlinePayment.price.displayCoin()
        textDiscountPercent.text = onlinePayment.discount.toString() + "%"

        // Converts the discount percentage into a currency amount off the price, shown in the
        // seller's currency.
        val discountCurrency = DiscountCalculator.calc(onlinePayment.price.amount, onlinePayment.discount)
        textDiscountCurrency.text = Coin(discountCurrency, onlinePayment.seller.currency).displayCoin()

        // When item ids are disabled, the container keeps its visibility from the layout.
        if(onlinePayment.itemIdEnabled) {
            val itemIdContainer: LinearLayout = rootView.findViewById(R.id.itemIdContainer)
            itemIdContainer.setVisibility(View.VISIBLE)

            val itemIdTextView: TextView = rootView.findViewById<View>(R.id.itemIdTextView) as TextView
            itemIdTextView.text = "${onlinePayment.itemId}"
        }
    }

    private fun enableSmsReqButton(enable: Boolean) {
        // With the view gone, e.g. when a request answers after the screen was left, there is no
        // button to change.
        view?.findViewById<ImageButton?>(R.id.requestSms)?.isEnabled = enable
        // Dims the button to 60% opacity when disabled, giving a visual cue alongside isEnabled.
        view?.findViewById<ImageButton?>(R.id.requestSms)?.alpha = if(enable) 1.0f else 0.6f
    }

    private fun requestSmsPin(context: Context, smsCodeData: DaraSmsCodeData, callback: (sessionDuration: Long) -> Unit) {

        val waitMessage = getString(R.string.payment_screen_msg_sending_sms_code)
        BigToast.makeText(context, waitMessage, Toast.LENGTH_SHORT).show();

        // Marked as sent before the request, since a request that fails at once (no connection)
        // reports its failure before newRequest returns.
        smsTimerController.onRequest()
        SmsCodeRequestManager.getInstance().newRequest(context, smsCodeData, object : RequestCallback<Long> {
            override fun onSuccess(sessionDuration: Long) {
                // The duration is stored first, so the payment data holds it before the success
                // message and the timer update.
                callback(sessionDuration)

                // Read through the request's context, which stays usable after the fragment is
                // detached.
                val successMessage = context.getString(R.string.payment_screen_msg_sms_code_have_send)
                BigToast.makeText(context, successMessage, Toast.LENGTH_LONG).show()

                // Hands the server's duration to the timer controller.
                smsTimerController.onRequestSuccess(sessionDuration)
            }

            override fun onFailed(failedRes: ReqBadResponse) {
                BigToast.makeText(context, failedRes.message, Toast.LENGTH_LONG).show()

                // Server failures and errors are handled the same way: the server message is shown
                // and the controller is told the request failed.
                smsTimerController.onRequestFailed()
            }

            override fun onError(errorRes: ReqBadResponse) {
                BigToast.makeText(context, errorRes.message, Toast.LENGTH_LONG).show()

                // The same handling as a failed response, so both paths leave the controller in a
                // failed state.
                smsTimerController.onRequestFailed()
            }
        })
    }

    private inner class TimerStateListener : SmsTimerViewController.StateListener {
        /**
         * Per-tick updates are ignored; only state changes affect the button.
         */
        override fun onTimerStep(millisUntilFinished: Long) {}

        override fun onTimerStateChange(state: SmsTimerViewController.TimerState) {
            // Every state except FINISHED disables the resend button, so a new code can be asked
            // for only after the timer ends.
            enableSmsReqButton(state == SmsTimerViewController.TimerState.FINISHED)
        }
    }

    companion object {
        const val FRAGMENT_TAG = "f_tag_payment_sms_frg"
    }
}
