/*
 * Runs a two-step buyer registration screen in which a registration fragment and a confirm
 * fragment take turns in one container, and each is handed the current Buyer when it is shown. The
 * step field records which fragment is visible and decides what back does: on step 1 it cancels
 * both fragments' requests and leaves, and on step 2 it goes through a double-press check that
 * returns to step 1. Barcode scanner results arrive through onActivityResult, and a parsed card id
 * is passed into the registration fragment. On completion the buyer is logged to the chronicle and
 * returned to the caller.
 */
package com.mitera.kassa.lite.dara.register

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.api.DaraCard
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.app.BaseAppActivity
import com.mitera.kassa.lite.app.BigToast
import com.mitera.kassa.lite.app.component.DoubleClickComponent
import com.mitera.kassa.lite.barcode.scanner.BarcodeScanner
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.dara.history.chronicler.`object`.CardRegisterChrObj
import com.mitera.kassa.lite.dara.register.confirm.RegisterConfirmFragment
import com.mitera.kassa.lite.dara.register.register.RegisterRegisterFragment

/**
 * Регистрация
 * - регистрация покупателя
 */
class RegisterActivity : BaseAppActivity(), RegisterActivityInterface, DoubleClickComponent.DoubleClickListener {

    companion object {
        const val REQUEST_CODE_REGISTRATION = 15051
        /**
         * Key under which registrationComplete puts the buyer into the result intent.
         */
        @JvmField
        var RESULT_INTENT_BUYER_EXTRA = "buyer"
    }

    /**
     * Read once, when the activity object is constructed.
     */
    override var seller = Seller().readSettings(this)
    /**
     * Constructed with this activity as its listener, so back presses on step 2 end in
     * onSingleClicked or onDoubleClicked.
     */
    private val doubleClickComponent: DoubleClickComponent = DoubleClickComponent(this)
    private var loadingView: FrameLayout? = null
    private var fragmentContainer: FrameLayout? = null

    /**
     * Both fragments are created lazily and reused, so switching steps shows the same instances
     * again.
     */
    private var regTabFragment: RegisterRegisterFragment? = null
    private var confirmTabFragment: RegisterConfirmFragment? = null
    var buyer: Buyer = Buyer()
    /**
     * 1 means the registration fragment is shown and 2 means the confirm fragment is shown;
     * onBackPressed branches on it.
     */
    private var step = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register)
        loadingView = findViewById(R.id.loading_view)
        // The first registration fragment shares the activity's own buyer object.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, getRegisterTab().apply { this.buyer = this@RegisterActivity.buyer })
            .commit()
    }

    private fun getRegisterTab(): RegisterRegisterFragment {
        if (regTabFragment == null) {
            regTabFragment = RegisterRegisterFragment()
        }

        return regTabFragment!!
    }

    private fun getConfirmTab(): RegisterConfirmFragment {
        if (confirmTabFragment == null) {
            confirmTabFragment = RegisterConfirmFragment()
        }

        return confirmTabFragment!!
    }

    /**
     * Slides back from the left and resets step to 1; step changes at once, while the committed
     * transaction runs later.
     */
    override fun goRegisterStep(mBuyer: Buyer) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
            .replace(R.id.fragment_container, getRegisterTab().apply { this.buyer = mBuyer })
            .commit()
        step = 1
    }

    /**
     * Slides forward from the right and hands the buyer to the confirm fragment.
     */
    override fun goConfirmStep(mBuyer: Buyer) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            .replace(R.id.fragment_container, getConfirmTab().apply { this.buyer = mBuyer })
            .commit()
        step = 2
    }

    override fun showLoading(show: Boolean) {
        loadingView?.visibility = if (show) View.VISIBLE else View.GONE

        if (fragmentContainer == null) {
            fragmentContainer = findViewById(R.id.fragment_container)
        }

        // An empty listener consumes taps on the overlay, and clearing it with null makes taps
        // pass through again.
        if (show) {
            // swallow clicks so the content underneath stays untouchable while loading
            loadingView?.setOnClickListener { }
        } else {
            loadingView?.setOnClickListener(null)
        }
    }

    override fun onBackPressed() {
        when (step) {
            1 -> {
                // Requests are cancelled on both fragments before leaving; either may still be
                // null if it was never shown.
                regTabFragment?.cancelAllRequests()
                confirmTabFragment?.cancelAllRequests()
                super.onBackPressed()
            }
            2 -> {
                // A single press only shows a hint, and a second press that the component counts
                // as a double press goes back a step.
                doubleClickComponent.click()
            }
            else -> { }
        }
    }

    override fun onSingleClicked() {
        BigToast.makeText(
            this,
            getString(R.string.register_screen_msg_double_click_to_back),
            android.widget.Toast.LENGTH_SHORT,
        ).show()
    }

    override fun onDoubleClicked() {
        // The buyer is taken from the confirm fragment, so data edited there carries back, and
        // loading is hidden in case a request was showing it.
        val fr = getConfirmTab()
        showLoading(false)
        goRegisterStep(fr.buyer)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Turns the raw request and result codes into one scanner result code; a code not listed
        // below does nothing.
        val scannerResult = BarcodeScanner.processActivityResult(requestCode, resultCode, intent)

        when (scannerResult.resultCode) {
            // scanned successfully
            BarcodeScanner.BarCodeResult.RESULT_CODE_OK -> {
                val card = DaraCard()

                // A false return means the scanned data is not a card, so only an error toast is
                // shown.
                if (card.fillByBarcodeData(scannerResult.resultData)) {
                    val id = card.getPrettyId()
                    BigToast.makeText(this, id, android.widget.Toast.LENGTH_SHORT)
                        .show()
                    // If the registration fragment was never created, the id is only shown in the
                    // toast.
                    regTabFragment?.setDaraCardId(id)
                } else {
                    BigToast.makeText(
                        this,
                        getString(R.string.register_screen_scanner_error_1),
                        android.widget.Toast.LENGTH_LONG,
                    ).show()
                }
            }

            // empty scan content
            BarcodeScanner.BarCodeResult.RESULT_CODE_EMPTY_INTENT_CONTENT -> {
                BigToast.makeText(
                    this,
                    getString(R.string.register_screen_scanner_empty_content, scannerResult.resultCode),
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
            }

            // scanner failure
            BarcodeScanner.BarCodeResult.RESULT_CODE_SCANNER_ERROR -> {
                BigToast.makeText(
                    this,
                    getString(R.string.register_screen_scanner_error_2, scannerResult.resultCode, scannerResult.resultData),
                    android.widget.Toast.LENGTH_LONG,
                ).show()
            }

            // no camera access
            BarcodeScanner.BarCodeResult.RESULT_CODE_NO_CAMERA_PERMISSIONS -> {
                BigToast.makeText(
                    this,
                    getString(R.string.register_screen_scanner_no_camera_access),
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
            }

            // scanner closed with back
            BarcodeScanner.BarCodeResult.RESULT_CODE_CANCEL -> {}

            // unknown error
            BarcodeScanner.BarCodeResult.RESULT_CODE_UNKNOWN_ERROR -> {
                BigToast.makeText(
                    this,
                    getString(R.string.register_screen_scanner_unknown_error, scannerResult.resultCode),
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    override fun registrationComplete(buyer: Buyer) {
        // The success is recorded in the chronicle before the result is set, so it is logged even
        // if the caller ignores the result.
        Chronicler.getInstance(this).addOrUpdate(CardRegisterChrObj(buyer), ChronicleObject.State.SUCCESS)

        Intent().apply {
            putExtra(RESULT_INTENT_BUYER_EXTRA, buyer)
            // setResult has to run before finish below, otherwise the caller would not receive the
            // buyer.
            setResult(RESULT_OK, this)
        }

        finish()
    }
}
