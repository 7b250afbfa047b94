/*
 * Shows a confirmation dialog for a sale payload. newInstance stores the payload and an optional
 * title in the fragment's arguments Bundle, and onCreate reads them back. onCreateView inflates
 * the layout, makes the dialog non-cancelable, wires the two buttons and fills in the price, the
 * discount and an optional item id. Confirming dismisses the dialog and passes the payload to a
 * listener that the host must assign, because the listener is a plain field and is not part of the
 * arguments.
 */
package com.mitera.kassa.lite.dara.main.dialog.confirm

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.dara.DaraPayload
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.dara.DiscountCalculator

class SaleConfirmDialogFragment : DialogFragment() {
    /**
     * Assigned by the host after creation; while null, confirming only dismisses the dialog.
     */
    var listener : SaleConfirmDialogListener? = null

    private var payload: DaraPayload? = null

    /**
     * An empty title leaves the layout's default heading in place.
     */
    private var title: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        payload = arguments.getParcelable(PAYMENT_PAYLOAD_BUNDLE_TAG)
        title = arguments.getString(TITLE_BUNDLE_TAG)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Window features must be requested before content is set, so the title bar is removed
        // here, before the view is attached.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Without an inflater there is no custom layout, so the base implementation decides the
        // view.
        if (inflater == null) return super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(R.layout.dialog_sale_confirm, container, false)

        rootView?.run {
            // Inside run this resolves to the fragment's property, so back presses and outside
            // touches are ignored and only the buttons close the dialog.
            isCancelable = false

            setupButtonsListeners(this)
            fillTextViews(this)

            if (title.isNotEmpty()) {
                val textDialogTitle : TextView = this.findViewById(R.id.text_dialog_title)
                textDialogTitle.text = title
            }

            return this
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun setupButtonsListeners(rootView: View) {
        val confirmButton = rootView.findViewById(R.id.confirmButton) as Button
        val cancelButton = rootView.findViewById(R.id.cancelButton) as Button

        cancelButton.setOnClickListener{
            dialog?.dismiss()
        }
        confirmButton.setOnClickListener {
            // The dialog is dismissed before the callback, so the listener runs while the dialog
            // is already closing.
            dialog?.dismiss()

            // If either the payload or the listener is missing, the confirm tap is silently
            // dropped after dismissal.
            if (payload != null && listener != null) {
                listener?.onConfirm(payload!!)
            }
        }
    }

    private fun fillTextViews(rootView: View) {

        payload?.run {
            val priceText = rootView.findViewById(R.id.priceTextView) as TextView
            val discountPercentText = rootView.findViewById(R.id.text_discount_percent) as TextView
            val discountText = rootView.findViewById(R.id.text_discount_currency) as TextView

            priceText.text = price.displayCoin()

            // For example, a discount of 15 is shown as "15%".
            discountPercentText.text = "$discount%"

            // The currency amount comes from DiscountCalculator.calc on the raw price amount and
            // the percent, and is shown in the price's own currency.
            discountText.text = Coin(
                DiscountCalculator.calc(price.amount, discount),
                price.currency
            ).displayCoin()

            // The item id row appears only when itemIdEnabled is true; otherwise the container
            // keeps the visibility set in the layout.
            if (itemIdEnabled) {
                val itemIdContainer : LinearLayout = rootView.findViewById(R.id.itemIdContainer)
                itemIdContainer.visibility = View.VISIBLE

                val itemIdText = rootView.findViewById(R.id.itemIdTextView) as TextView
                itemIdText.text = itemId.toString()
            }
        }
    }

    interface SaleConfirmDialogListener {
        fun onConfirm(payload: DaraPayload)
    }

    companion object {
        private const val PAYMENT_PAYLOAD_BUNDLE_TAG = "payload"
        private const val TITLE_BUNDLE_TAG = "title"

        /**
         * Arguments survive fragment recreation, which lets onCreate restore the payload and
         * title.
         */
        @JvmStatic
        fun newInstance(payload: DaraPayload, title: String) : SaleConfirmDialogFragment {
            val confirmDialogFragment = SaleConfirmDialogFragment()

            val args = Bundle()
            args.putParcelable(PAYMENT_PAYLOAD_BUNDLE_TAG, payload)

            args.putString(TITLE_BUNDLE_TAG, title)

            confirmDialogFragment.arguments = args
            return confirmDialogFragment
        }
    }
}
