/*
 * Shows a discount as a QR code in a dialog. newInstance stores the discount in the arguments
 * Bundle, and onCreate restores it. onCreateView inflates the layout, wires the done button and
 * calls setUpQr. setUpQr gets the discount's barcode text and encodes it with QREncoder at
 * MEDDLE_QR_SIZE into a bitmap for the image view. An empty text or a failed encoding produces a
 * long BigToast and closes the dialog, and a missing discount raises an exception.
 */
package com.mitera.kassa.lite.dara.main.dialog.qrview

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.dara.discount.qr.DaraQRDiscount
import com.mitera.kassa.lite.app.BigToast
import com.mitera.kassa.lite.barcode.encoder.QREncoder

class QRViewDialogFragment : DialogFragment() {
    /**
     * Restored in onCreate; if it is null, setUpQr throws.
     */
    private var qrDiscount: DaraQRDiscount? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        qrDiscount = arguments.getParcelable(QR_DISCOUNT_BUNDLE_TAG)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the title bar before content is attached.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        if (inflater == null) return super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(R.layout.dialog_qr_viewer, container, false)

        rootView?.run {
            // The done button is the only control and simply closes the dialog.
            findViewById<Button>(R.id.btn_done).setOnClickListener {
                dialog?.dismiss()
            }

            setUpQr(this)

            return this
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun setUpQr(rootView: View) {
        qrDiscount?.run {
            val barcodeString = toBarcodeData()

            // An empty barcode string counts as a failure and gets its own error message.
            if (barcodeString.isNotEmpty()) {
                val encoder = QREncoder(QREncoder.MEDDLE_QR_SIZE)
                val qrBitmap = encoder.encodeText(barcodeString)

                // A null bitmap means encoding failed.
                if (qrBitmap == null) {
                    // A toast needs a context, so it is skipped when the fragment has no activity.
                    if (activity != null) {
                        val failedToGenerateBarcodeToast =
                                BigToast.makeText(
                                        activity,
                                        getString(R.string.qr_view_dialog_failed_to_generate_qr_code),
                                        Toast.LENGTH_LONG
                                )
                        failedToGenerateBarcodeToast.show()
                    }

                    // The dialog is closed even when no toast could be shown.
                    dialog?.dismiss()
                } else {
                    rootView.findViewById<ImageView>(R.id.image_qr).setImageBitmap(qrBitmap)
                }
            } else {
                if (activity != null) {
                    val failedToEncryptedPayloadToast =
                            BigToast.makeText(
                                    activity,
                                    getString(R.string.qr_view_dialog_failed_to_encrypted_sale_payload_msg),
                                    Toast.LENGTH_LONG
                            )
                    failedToEncryptedPayloadToast.show()
                }

                dialog?.dismiss()
            }
        } ?: throw IllegalArgumentException("Empty Sale Payload!")
    }

    companion object {
        private const val QR_DISCOUNT_BUNDLE_TAG = "qr_discount"

        @JvmStatic
        fun newInstance(qrDiscount: DaraQRDiscount): QRViewDialogFragment {
            val qrViewDialogFragment = QRViewDialogFragment()

            val args = Bundle()
            args.putParcelable(QR_DISCOUNT_BUNDLE_TAG, qrDiscount)

            qrViewDialogFragment.arguments = args
            return qrViewDialogFragment
        }
    }
}
