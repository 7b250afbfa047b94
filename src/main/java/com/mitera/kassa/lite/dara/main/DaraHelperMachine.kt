/*
 * Runs the two discount flows: the payload is verified, a confirm dialog is shown, and only after
 * the user confirms does the QR flow open a QR dialog or the online flow send a network request.
 * Progress and results are reported through the optional Callback, which is null-checked at every
 * call. The last online request is kept so forget() can cancel it.
 */
package com.mitera.kassa.lite.dara.main

import android.app.Activity
import android.widget.Toast

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.dara.DaraPayload
import com.mitera.kassa.lite.api.dara.discount.online.DaraOnlineDiscount
import com.mitera.kassa.lite.api.dara.discount.online.OnlineDiscountRequestManager
import com.mitera.kassa.lite.api.dara.discount.qr.DaraQRDiscount
import com.mitera.kassa.lite.api.server.response.ApiResponse
import com.mitera.kassa.lite.dara.main.dialog.confirm.SaleConfirmDialogFragment
import com.mitera.kassa.lite.dara.main.dialog.qrview.QRViewDialogFragment
import com.mitera.kassa.lite.network.request.HttpRequest
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.verifier.DataVerifier

class DaraHelperMachine(private val activity: Activity){

    //Last request, to be able to cancel
    private var lastRequest: HttpRequest<DaraOnlineDiscount>? = null

    /**
     * Every report goes through a safe call, so while this is null all progress and results are
     * silently dropped.
     */
    var callback: Callback? = null

    /**
     * The callback is cleared before cancelling, so any callback method reached afterwards finds
     * null and reports nothing. lastRequest itself is not cleared.
     */
    fun forget(){
        callback = null
        lastRequest?.let {
            OnlineDiscountRequestManager.getInstance().cancelRequest(activity, it)
        }
    }

    /**
     * Only the first failed check is reported.
     */
    private fun checkData(payload: DaraPayload):Boolean{
        // A false return stops the caller before any confirm dialog appears.
        val result = DataVerifier(payload).verify()
        if (!result.isOk){
            callback?.onFailed(result.getFirstFailed().message, Toast.LENGTH_LONG)
            return false
        }
        return true
    }

    /**
     * `then` runs only from onConfirm, after onSaleDataUsed, so nothing is shown or sent if the
     * user never confirms. The payload passed to onConfirm is not used; `then` works on the
     * payload captured by the caller.
     */
    private fun showConfirmDialog(payload: DaraPayload, dTitle:String, then: () -> Unit){
        SaleConfirmDialogFragment.newInstance(payload, dTitle)
                .apply {
                    listener = object : SaleConfirmDialogFragment.SaleConfirmDialogListener{
                        override fun onConfirm(payload: DaraPayload) {
                            callback?.onSaleDataUsed()
                            then()
                        }
                    }
                }
                .show(activity.fragmentManager, "fragment_sale_confirm")
    }

    /**
     * Makes no network call: after confirmation it reports a progress message with the discount
     * description, then shows the QR dialog.
     */
    fun qrDiscount(discount: DaraQRDiscount){
        if (checkData(discount)){
            showConfirmDialog(discount,
                    activity.getString(R.string.sale_confirm_dialog_qr_bill_sale_title)){
                val desc = discount.buildUserDescription()
                val msg = activity.getString(R.string.main_screen_msg_qr_discount_desc, desc)
                callback?.onProgressUpdate(msg)
                QRViewDialogFragment.newInstance(discount)
                        .show(activity.fragmentManager, "fragment_qr_viewer")
            }
        }
    }

    fun onlineDiscount(onlineDiscount: DaraOnlineDiscount){

        // This is built on every call but is only used if the user confirms and a request is sent.
        val requestCallback = object : RequestCallback<ApiResponse> {

            override fun onSuccess(response: ApiResponse) {
                // Only a ResponseOk flagged unregisteredCard gets the not-active-user message. Any
                // other successful response, including types other than ResponseOk, gets the plain
                // success message.
                if (response is DaraOnlineDiscount.ResponseOk && response.unregisteredCard){
                    val msg = activity.getString(R.string.main_screen_msg_discount_success_not_active_user,
                            onlineDiscount.buildUserDescription())
                    callback?.onComplete(msg)
                }else{
                    val msg = activity.getString(R.string.main_screen_msg_discount_success,
                            onlineDiscount.buildUserDescription())
                    callback?.onComplete(msg)
                }
            }

            override fun onFailed(failedRes: ReqBadResponse) {
                // For onFailed the server message follows the localized text, while onError below
                // puts it first.
                val msg = (activity.getString(R.string.main_screen_msg_discount_failed,
                        onlineDiscount.buildUserDescription()) + " " + failedRes.message)
                callback?.onFailed(msg, Toast.LENGTH_LONG)
            }

            override fun onError(errorRes: ReqBadResponse) {
                callback?.onFailed(errorRes.message + " " + activity
                        .getString(R.string.main_screen_msg_discount_error,
                                onlineDiscount.buildUserDescription()), Toast.LENGTH_LONG)
            }
        }

        if (checkData(onlineDiscount)){
            showConfirmDialog(onlineDiscount,
                    activity.getString(R.string.sale_confirm_dialog_online_sale_title)){
                val desc = onlineDiscount.buildUserDescription()
                callback?.onProgressUpdate(activity.getString(R.string.main_screen_msg_discount_sending, desc))
                // The handle is stored for forget(). A second confirmed request overwrites it, so
                // only the newest one can be cancelled.
                lastRequest =  OnlineDiscountRequestManager.getInstance().newRequest(activity, onlineDiscount, requestCallback)
            }
        }
    }

    interface Callback{

        fun onProgressUpdate(msg: String)

        fun onComplete(msg:String)

        /**
         * recommendedLength receives a Toast length constant; every caller here passes
         * Toast.LENGTH_LONG.
         */
        fun onFailed(msg:String, recommendedLength:Int)

        /**
         * Called when the user confirms the sale, before that flow continues.
         */
        fun onSaleDataUsed()

    }

}
