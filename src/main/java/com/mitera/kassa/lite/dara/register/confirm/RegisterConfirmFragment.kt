/*
 * Runs the SMS-code confirmation step of a buyer registration. The entered text is cut down to
 * digits and bundled with the host activity's seller and this fragment's buyer into
 * RegConfirmData. That data is checked by DataVerifier and then sent through the
 * RegConfirmRequestManager singleton. The host activity must implement RegisterActivityInterface:
 * it supplies the seller, toggles the loading indicator and receives registrationComplete. Only
 * the newest request is tracked, and it is cancelled before another starts. Server and connection
 * failures are written to the Chronicler history with different states.
 */
package com.mitera.kassa.lite.dara.register.confirm

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.api.dara.register.confirm.RegConfirmData
import com.mitera.kassa.lite.api.dara.register.confirm.RegConfirmRequestManager
import com.mitera.kassa.lite.app.BigToast
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.dara.history.chronicler.`object`.CardRegisterChrObj
import com.mitera.kassa.lite.dara.register.RegisterActivityInterface
import com.mitera.kassa.lite.dara.register.RegisterFragmentInterface
import com.mitera.kassa.lite.network.request.HttpRequest
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.verifier.DataVerifier

class RegisterConfirmFragment : Fragment(), RegisterFragmentInterface {

    /**
     * Newest confirm request, used by cancelAllRequests; it stays set after the request finishes.
     */
    private var lastRequest: HttpRequest<RegConfirmData>? = null
    private var smsCodeEditText: EditText? = null

    /**
     * Sent with every confirm request and used both for the history record on failure and for
     * registrationComplete on success.
     */
    override var buyer: Buyer = Buyer()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_confirm, container, false)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        val backButton = rootView.findViewById<Button>(R.id.btn_back)
        val finishButton = rootView.findViewById<Button>(R.id.btn_finish)
        smsCodeEditText = rootView.findViewById(R.id.et_sms_code)
        if (smsCodeEditText != null) {
            smsCodeEditText!!.requestFocus()
            smsCodeEditText!!.setOnEditorActionListener(object: TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // Masking keeps only the IME action bits, so Done, Go and similar actions
                    // submit. A hardware Enter arrives with actionId 0 and returns false, leaving
                    // it to default handling.
                    if ((actionId and EditorInfo.IME_MASK_ACTION) != 0) {
                        // If the field were null, toString gives "null", which the digit filter
                        // below reduces to an empty code.
                        confirm(smsCodeEditText?.text.toString())
                        return true
                    }
                    return false
                }
            })
        }
        backButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                activity?.onBackPressed()
            }
        })
        finishButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                confirm(smsCodeEditText?.text.toString())
            }
        })
    }

    private fun confirm(smsCodeText: String) {
        // Keeps digits only, so "12 34-5" becomes "12345"; verification then decides whether that
        // code is acceptable.
        val confirmCode = smsCodeText.replace("[^\\d]".toRegex(), "")
        // Throws ClassCastException if the host activity does not implement
        // RegisterActivityInterface.
        val regAct = activity as RegisterActivityInterface
        val regConfirmData = RegConfirmData(regAct.seller, buyer, confirmCode)
        val verRes = DataVerifier(regConfirmData).verify()
        if(verRes.isOk) {
            regAct.showLoading(true)
            // Cancels any earlier request so a repeated tap does not leave two confirmations
            // running.
            cancelAllRequests()
            val registrationRequestManager = RegConfirmRequestManager.getInstance()
            lastRequest = registrationRequestManager.newRequest(regAct as Context, regConfirmData, object : RequestCallback<String> {

                override fun onSuccess(responce: String) {
                    // Callbacks can arrive after the fragment is detached or hidden, so UI work
                    // and the registration hand-off are skipped then.
                    if (activity != null && isVisible) {
                        BigToast.makeText(activity as Context, responce, Toast.LENGTH_SHORT).show()
                        regAct.registrationComplete(buyer)
                    }
                }

                override fun onFailed(failedRes: ReqBadResponse) {
                    if (activity != null && isVisible) {
                        val cardRegisterChrObj = CardRegisterChrObj(buyer)
                        cardRegisterChrObj.errorStatusMessage = failedRes.shortMessage
                        // Server-side rejections are stored as SERVER_ERROR, with the short
                        // message kept on the history object.
                        Chronicler.getInstance(activity as Context).addOrUpdate(cardRegisterChrObj, ChronicleObject.State.SERVER_ERROR)
                        regAct.showLoading(false)
                        BigToast.makeText(activity as Context, failedRes.message, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(errorRes: ReqBadResponse) {
                    if (activity != null && isVisible) {
                        val cardRegisterChrObj = CardRegisterChrObj(buyer)
                        cardRegisterChrObj.errorStatusMessage = errorRes.shortMessage
                        // Network-level errors are stored as CONNECTION_ERROR and shown with the
                        // longer toast.
                        Chronicler.getInstance(activity as Context).addOrUpdate(cardRegisterChrObj, ChronicleObject.State.CONNECTION_ERROR)
                        regAct.showLoading(false)
                        BigToast.makeText(activity as Context, errorRes.message, Toast.LENGTH_LONG).show()
                    }
                }

            })
        } else {
            // Only the first failed verification rule is reported to the user.
            BigToast.makeText(activity as Context, verRes.getFirstFailed().message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Does nothing before any request has been made or while detached, because the manager needs a
     * Context.
     */
    override fun cancelAllRequests() {
        if (activity != null && lastRequest != null) {
            val registrationRequestManager = RegConfirmRequestManager.getInstance()
            registrationRequestManager.cancelRequest(activity as Context, lastRequest!!)
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears the code on every resume, so a previously typed code is not shown or resubmitted.
        if (smsCodeEditText != null) {
            smsCodeEditText!!.setText("")
        }
    }
}
