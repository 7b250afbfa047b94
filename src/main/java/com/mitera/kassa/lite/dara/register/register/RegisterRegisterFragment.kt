/*
 * Collects a buyer's card id, phone number and names on a registration screen and sends them,
 * together with the host activity's seller, as a registration request. onViewCreated binds the
 * fields and pre-fills the phone dial code. The continue button calls onContinueClick, which fills
 * the shared buyer, verifies the built data and starts a request whose callbacks hand the buyer to
 * the activity's confirm or completion step. The latest request is kept in lastRequest, so
 * cancelAllRequests can stop it. The host activity is cast to RegisterActivityInterface and to
 * Context, so it must be both.
 */
package com.mitera.kassa.lite.dara.register.register

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.api.DaraCard
import com.mitera.kassa.lite.api.dara.register.register.RegRegisterData
import com.mitera.kassa.lite.api.dara.register.register.RegRegisterRequestManager
import com.mitera.kassa.lite.api.dara.register.register.RegisterResponse
import com.mitera.kassa.lite.app.AppUtils
import com.mitera.kassa.lite.app.BigToast
import com.mitera.kassa.lite.app.view.edittext.DaraCardEditText
import com.mitera.kassa.lite.app.view.edittext.PhoneNumberEditText
import com.mitera.kassa.lite.barcode.scanner.BarcodeScanner
import com.mitera.kassa.lite.dara.register.RegisterActivityInterface
import com.mitera.kassa.lite.dara.register.RegisterFragmentInterface
import com.mitera.kassa.lite.network.request.HttpRequest
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer
import com.mitera.kassa.lite.verifier.DataVerifier


class RegisterRegisterFragment : Fragment(), RegisterFragmentInterface {

    private var daraCardIdEditText: DaraCardEditText? = null
    /**
     * Holds only the most recent request; each new submission replaces it after cancelling the
     * previous one.
     */
    private var lastRequest: HttpRequest<RegRegisterData>? = null

    /**
     * Filled in place on every continue click and passed to the activity's next step, so its
     * values carry over between attempts.
     */
    override var buyer: Buyer = Buyer()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        daraCardIdEditText = view.findViewById<DaraCardEditText>(R.id.et_dara_card_id)

        val phoneNumberEditText = view.findViewById<PhoneNumberEditText>(R.id.et_buyer_phone_number)
        val firstNameEditText = view.findViewById<PhoneNumberEditText>(R.id.et_buyer_first_name)
        val lastNameEditText = view.findViewById<PhoneNumberEditText>(R.id.et_buyer_second_name)
        val middleNameEditText = view.findViewById<PhoneNumberEditText>(R.id.et_buyer_middle_name)
        val continueButton = view.findViewById<Button>(R.id.btn_continue)
        val scanBarCodeButton = view.findViewById<ImageButton>(R.id.btn_scann_bar_code)

        // Автоматически добавляем код страны телефона
        val countryCode = AppUtils.getInstance().getCountryDialCode(activity as Context)
        // For a dial code of 7 the field starts as "+7 ", with the cursor placed after the space
        // so typing continues the number.
        if (countryCode.isNotEmpty()) {
            val prefix = "+$countryCode "
            phoneNumberEditText.setText(prefix)
            phoneNumberEditText.setSelection(prefix.length)
        }

        // The scanner gets a fresh, empty card object on every tap.
        scanBarCodeButton?.setOnClickListener {
            activity?.let {
                val card = DaraCard()
                BarcodeScanner.openScanner(it, card)
            }
        }

        continueButton?.setOnClickListener{
            onContinueClick(
                    phoneNumberEditText,
                    firstNameEditText,
                    lastNameEditText,
                    middleNameEditText
            )
        }
    }

    override fun onResume() {
        super.onResume()

        // Puts the cursor in the card field each time the screen resumes, so a scan or typed card
        // id lands there first.
        daraCardIdEditText?.requestFocus()
    }


    /**
     * Does nothing while detached, since the manager needs the activity as a Context.
     */
    override fun cancelAllRequests() {
        if (activity != null)
            lastRequest?.let { request ->
                RegRegisterRequestManager.getInstance().cancelRequest(
                        activity as Context,
                        request
                )
            }
    }

    /**
     * Does nothing if the view has not been created yet, because the field is still null.
     */
    fun setDaraCardId(barCode: String) {
        daraCardIdEditText?.setText(barCode)
    }


    private fun onContinueClick(
            phoneNumberET: EditText,
            firstNameET: EditText,
            secondNameET: EditText,
            middleNameET: EditText) {
        buyer.daraCard.id = daraCardIdEditText?.text.toString()

        // Keep only the digits of the phone number; the dial-code prefix the screen writes is no
        // number on its own
        val phoneDigits = phoneNumberET.text.toString().replace(Regex("[^\\d]"), "")
        // "+7 912 345" becomes "7912345", but a field left as just "+7 " reduces to "7", which
        // equals the dial code and is stored as an empty phone.
        buyer.phone = if (phoneDigits == AppUtils.getInstance().getCountryDialCode(phoneNumberET.context)) "" else phoneDigits
        buyer.firstName = firstNameET.text.toString().trim()
        buyer.lastName = secondNameET.text.toString().trim()
        buyer.middleName = middleNameET.text.toString().trim()

        val regAct  = activity as RegisterActivityInterface

        val data = RegRegisterData(regAct.seller, buyer)

        // A sponsor login is attached only when no card id was entered.
        if (buyer.daraCard.id.isBlank())
            data.sponsorLogin = readSponsorLogin()

        // On failure, only the first failing check's message is shown, as a short toast.
        val result = DataVerifier(data).verify()

        if(result.isOk){

            regAct.showLoading(true)

            // Cancelling before issuing keeps at most one registration request outstanding from
            // this fragment.
            cancelAllRequests()

            lastRequest = RegRegisterRequestManager.getInstance().newRequest(
                    regAct as Context,
                    data,
                    object : RequestCallback<RegisterResponse> {

                        override fun onSuccess(regResponse: RegisterResponse) {
                            // Responses can arrive after the fragment is detached or hidden; in
                            // that case the UI is left untouched.
                            if (activity != null && isVisible) {
                                regAct.showLoading(false)

                                BigToast.makeText(activity as Context, regResponse.msg, Toast.LENGTH_LONG).show()

                                // A new registration goes on to the confirmation step; otherwise
                                // the buyer counts as already registered and registration is
                                // finished.
                                if(regResponse.newRegistration)
                                    regAct.goConfirmStep(buyer)
                                else
                                    regAct.registrationComplete(buyer)
                            }
                        }

                        override fun onFailed(failedRes: ReqBadResponse) {
                            if (activity != null && isVisible) {
                                regAct.showLoading(false)

                                // If an SMS was already sent, this failure still moves to the
                                // confirmation step, and the server's message is shown afterwards.
                                if(failedRes.type == RegRegisterRequestManager.BadResponse.SmsAlreadySend)
                                    regAct.goConfirmStep(buyer)

                                BigToast.makeText(activity as Context, failedRes.message, Toast.LENGTH_LONG).show()
                            }
                        }

                        override fun onError(errorRes: ReqBadResponse) {
                            if (activity != null && isVisible) {
                                regAct.showLoading(false)

                                BigToast.makeText(activity as Context, errorRes.message, Toast.LENGTH_LONG).show()
                            }
                        }
                    })

        } else
            BigToast.makeText(activity as Context, result.getFirstFailed().message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns null when no sponsor login has been stored under the "sponsor_login" key.
     */
    private fun readSponsorLogin(): String? {
        return PreferencesStorageExplorer.getInstance(context).getString(
                "sponsor_login",
                null
        )
    }

    /**
     * Shows the phone number hint in a dialog that closes when its single OK button is pressed.
     */
    private fun onPhoneHintClick(){
        AlertDialog.Builder(activity as Context)
                .setTitle("Номер телефона")
                .setMessage(resources.getString(R.string.register_phone_number_dialog_text))
                .setPositiveButton("Ок") { dialog, _ -> dialog.cancel() }
                .show()
    }
}
