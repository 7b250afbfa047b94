/*
 * Shows the outcome of a payment: the amount paid, the amount still owed, and a line saying either
 * that payment is complete or what share was paid. The host activity must implement
 * DaraPaymentActivityInterface. onAttach stores it, onCreateView reads both Coin values from the
 * fragment arguments, and onViewCreated fills the text views and wires the two buttons. The Done
 * button passes both amounts back to the activity. The arguments must be set before the view is
 * built, because fillTextViews reads the lateinit fields.
 */
package com.mitera.kassa.lite.dara.payment.payment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.dara.payment.DaraPaymentActivityInterface
import com.mitera.kassa.lite.dara.payment.DaraPaymentFragment

class PaymentPaymentFragment : DaraPaymentFragment() {

    private var paymentActivity: DaraPaymentActivityInterface? = null

    private lateinit var payedByDara: Coin
    private lateinit var leftToPay: Coin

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

        val args = arguments
        if (args != null) {
            // With no arguments both lateinit fields stay unset, and fillTextViews then throws; a
            // missing key throws here at the non-null assertion.
            payedByDara = args.getParcelable(ARGUMENTS_KEY_PAYED)!!
            leftToPay = args.getParcelable(ARGUMENTS_KEY_LEFT_TO_PAY)!!
        }

        return inflater.inflate(R.layout.fragment_payment_payment, container, false)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)

        fillTextViews(rootView)

        rootView.findViewById<Button>(R.id.btn_done).setOnClickListener {
            paymentActivity?.onDoneClick(payedByDara, leftToPay)
        }
        rootView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            paymentActivity?.onCancelClick()
        }
    }

    private fun fillTextViews(rootView: View) {
        val subLabelTextView: TextView = rootView.findViewById(R.id.text_pay_done_info)
        val payedValueTextView: TextView = rootView.findViewById(R.id.text_payed_value)
        val leftToPayValueTextView: TextView = rootView.findViewById(R.id.text_left_to_pay_value)

        payedValueTextView.text = payedByDara.displayCoin()
        leftToPayValueTextView.text = leftToPay.displayCoin()

        // Exact comparison, so only an owed amount of exactly 0.0 counts as fully paid.
        if (leftToPay.amount == 0.0) {
            subLabelTextView.text = getString(R.string.payment_payment_fragment_pay_done_sublabel_text)
        } else {
            // The share paid is taken against the total, paid plus owed. For example, paid 30 and
            // owed 70 give 30 * 100 / 100 = 30.0, shown as "30.0".
            val paidPerc = (payedByDara.amount * 100) / (leftToPay.amount + payedByDara.amount)
            // Formatting uses the default locale, so some locales show a comma as the decimal
            // separator.
            val paidPercPtr = String.format("%.1f", paidPerc)

            // The "%percent" token in the string resource is replaced by hand rather than by
            // format arguments.
            val text = getString(R.string.payment_payment_fragment_pay_done_sublabel_text_partially)
                .replace("%percent", paidPercPtr)

            subLabelTextView.text = text
        }
    }

    companion object {
        const val FRAGMENT_TAG = "f_tag_payment_payment_frg"

        /**
         * The caller must put the Coin parcelables under exactly these keys.
         */
        const val ARGUMENTS_KEY_PAYED = "payed"
        const val ARGUMENTS_KEY_LEFT_TO_PAY = "ltp"
    }
}
