/*
 * Shows the sale history kept by the Chronicler singleton in a recycler list and lets the user
 * export it, retry stored requests, and reuse or remove entries. onCreate reads the Seller extra,
 * builds the adapter over a copy of historyCut and wires the buttons; from then on the
 * ChroniclerListener callbacks keep the adapter in step. Export runs from the storage permission
 * check through the states dialog and the destination chooser into ExcelExporter, and
 * onExcelFileCreated may pass the file on to SaleHistoryExcelFilePostman. Clicking a discount
 * entry returns its request data to the caller as the activity result and closes the screen.
 */
package com.mitera.kassa.lite.dara.history.screen

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.Toast

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.api.dara.discount.online.OnlineDiscountRequestManager
import com.mitera.kassa.lite.app.BaseAppActivity
import com.mitera.kassa.lite.app.BigToast
import com.mitera.kassa.lite.app.update.UpdateWatcher
import com.mitera.kassa.lite.app.view.TextDialog
import com.mitera.kassa.lite.app.view.dialog.SinglechoiceDialogBuilder
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.dara.history.chronicler.`object`.OnlineDiscountChrObj
import com.mitera.kassa.lite.dara.history.export.SaleHistoryExcelFilePostman
import com.mitera.kassa.lite.dara.history.export.dialog.SaleHistoryExportDialogFragment
import com.mitera.kassa.lite.dara.history.export.exporter.ExcelExporter
import com.mitera.kassa.lite.dara.history.export.exporter.HistoryExporter
import com.mitera.kassa.lite.dara.history.screen.view.recycle.ChronicleHistoryRecycleAdapter
import com.mitera.kassa.lite.dara.history.screen.view.recycle.ChronicleHistoryRecycleItemActionListener

import java.util.ArrayList
import java.util.LinkedList

/**
 * Implements both listener interfaces, so the Chronicler reports history changes here and the
 * adapter reports row clicks here.
 */
class ChronicleHistoryActivity :
    BaseAppActivity(),
    Chronicler.ChroniclerListener,
    ChronicleHistoryRecycleItemActionListener {

    companion object {
        const val REQUEST_CODE = 15061
        /**
         * Key under which onItemClick puts the chosen sale's request data into the result intent.
         */
        const val RESULT_INTENT_DARA_PAYLOAD_EXTRA = "dara_payload"
        /**
         * Links the request made in requestStorageWritePermissions to the branch in
         * onRequestPermissionsResult that resumes the export.
         */
        private const val WRITE_STORAGE_PERMISSIONS_REQUEST_CODE = 15031

        /**
         * Key of the Seller parcelable read in onCreate; when it is absent the screen calls
         * finish().
         */
        const val BUNDLE_KEY_SELLER = "app_seller"

        /**
         * Tag of the states dialog, which onCreate uses to find a copy restored with the recreated
         * screen.
         */
        private const val EXPORT_STATES_DIALOG_TAG = "fragment_sale__history_states_select"
    }


    /**
     * Holds the Chronicler singleton; other classes can read it, but only this class sets it.
     */
    var chronicleList: Chronicler? = null
        private set
    /**
     * Receives its own LinkedList copy of the history, so it changes only through the add, update
     * and remove calls made by the listener callbacks below.
     */
    private var chronicleViewAdapter: ChronicleHistoryRecycleAdapter? = null

    private lateinit var appVersionStatusButton: ImageView
    /**
     * Turned on only by the checkAppVersion callback, and it decides whether the version button
     * starts an update or just shows the current version in a toast.
     */
    private var appUpdateAvailable = false

    private var seller: Seller? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chronicle_history)

        appVersionStatusButton = findViewById(R.id.app_version_status_button)
        appVersionStatusButton.setOnClickListener {
            if (appUpdateAvailable) {
                UpdateWatcher.getInstance().appUpdateRequest(this)
            } else {
                val versionName = UpdateWatcher.getInstance().getCurrentVersionName(this)
                val versionCode = UpdateWatcher.getInstance().getCurrentVersionCode(this)
                val msg = getString(R.string.no_app_updates_available, versionName, versionCode)
                BigToast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }

        seller = intent.getParcelableExtra<Seller>(BUNDLE_KEY_SELLER)
        if (seller == null) {
            finish()
        }


        // init sale history list
        chronicleList = Chronicler.getInstance(this)

        // Everything below, including the listener registration, the list and all button handlers,
        // runs only when getInstance returns a Chronicler.
        chronicleList?.let { it ->
            it.chroniclerListener = this

            val manager = LinearLayoutManager(this)
            // LinkedList(...) copies historyCut, so the adapter and the Chronicler keep separate
            // lists that are kept equal only by the callbacks.
            chronicleViewAdapter = ChronicleHistoryRecycleAdapter(
                LinkedList(it.historyCut), this
            )
            val historyRecycleView = findViewById<RecyclerView>(R.id.sale_history_recycler_view)
            historyRecycleView.layoutManager = manager
            historyRecycleView.adapter = chronicleViewAdapter

            // refresh btn action
            findViewById<ImageView>(R.id.btn_refresh).setOnClickListener {
                // Retries the requests kept in offline storage; a count above zero shows a message
                // that includes the count, and zero shows a plain "none stored" message.
                val manager = OnlineDiscountRequestManager.getInstance()
                val count = manager.retryOfflineStorageRequests(this)
                if (count > 0) {
                    val msg = getString(R.string.history_screen_msg_exist_requests_in_storage, count)
                    BigToast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                } else {
                    val msg = getString(R.string.history_screen_msg_doest_exist_requests_in_storage)
                    BigToast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }

            // export btn
            findViewById<ImageView>(R.id.btn_export_history).setOnClickListener {
                // Export starts at once only when the permission is already granted; otherwise
                // onRequestPermissionsResult starts it after the user grants it.
                if (requestStorageWritePermissions()) {
                    exportHistory()
                }
            }

            // A states dialog restored with the recreated screen has lost its callback, so it is
            // replaced by a new one that has it.
            (fragmentManager.findFragmentByTag(EXPORT_STATES_DIALOG_TAG) as? SaleHistoryExportDialogFragment)?.let {
                it.dismiss()
                exportHistory()
            }

            checkAppVersion()
        }




    }

    private fun checkAppVersion() {
        // The result comes back through the callback; nothing else in this class changes
        // appUpdateAvailable or the button icon.
        UpdateWatcher.getInstance()
            .checkForNewVersion(this, object : UpdateWatcher.UpdateWatcherCallback {
                override fun currentAppVersionDeprecated(deprecated: Boolean, appVersion: Int, newVersion: Int) {
                    // A false result leaves the flag off and the icon unchanged, so the button
                    // keeps showing the version toast.
                    if (deprecated) {
                        appUpdateAvailable = true
                        appVersionStatusButton.setImageDrawable(
                            resources.getDrawable(R.drawable.app_version_out_of_date)
                        )
                    }
                }
            })
    }

    private fun exportHistory() {
        // The dialog is shown under EXPORT_STATES_DIALOG_TAG so that onCreate can find it again
        // after the screen is recreated.
        fragmentManager?.let { fm ->
            SaleHistoryExportDialogFragment.newInstance { statesToExport: Array<ChronicleObject.State> ->
                // All history types are always exported, only states are chosen by the user
                val typesToExport = arrayOf(
                    ChronicleObject.Type.ONLINE_PAYMENT,
                    ChronicleObject.Type.ONLINE_DISCOUNT,
                    ChronicleObject.Type.CASH_WITHDRAWAL,
                    ChronicleObject.Type.CARD_REGISTRATION
                )
                // typesToExport always holds four entries, so in practice only an empty choice of
                // states leads to noOneExportOptionSelected.
                if (statesToExport.isEmpty() || typesToExport.isEmpty()) {
                    noOneExportOptionSelected()
                } else {
                    // return@newInstance leaves only the dialog callback when there is no
                    // Chronicler, so nothing is shown.
                    val sales = chronicleList?.historyCut ?: return@newInstance

                    // For example, with states [SUCCESS], a SUCCESS ONLINE_DISCOUNT entry is kept
                    // and a SERVER_ERROR ONLINE_PAYMENT entry is dropped.
                    val historyToExport = LinkedList(sales.filter { it.state in statesToExport && it.type in typesToExport })

                    if (historyToExport.isEmpty()){
                        onNothingToExportInSelected(statesToExport)
                    } else {
                        // Each option runs the same export and differs only in the Destination it
                        // passes, which onExcelFileCreated later uses to choose what happens to
                        // the file.
                        SinglechoiceDialogBuilder()
                            .addAction(getString(R.string.export_destination_dialog_option_local)) {
                                onExportDestinationSelected(historyToExport, statesToExport, typesToExport, Destination.DEVICE)
                            }
                            .addAction(getString(R.string.export_destination_dialog_option_send)) {
                                onExportDestinationSelected(historyToExport, statesToExport, typesToExport, Destination.SEND)
                            }
                            .addAction(getString(R.string.export_destination_dialog_option_report)) {
                                onExportDestinationSelected(historyToExport, statesToExport, typesToExport, Destination.REPORT)
                            }
                            .build(this@ChronicleHistoryActivity)
                            .show()
                    }
                }
            }.show(fm, EXPORT_STATES_DIALOG_TAG)
        }
    }

    fun onExportDestinationSelected(
        historyToExport: LinkedList<ChronicleObject>,
        statesToExport: Array<ChronicleObject.State>,
        typesToExport: Array<ChronicleObject.Type>,
        exportDestination: Destination) {

        // seller!! throws if the Seller extra was missing, so this path relies on onCreate having
        // read a non-null seller.
        ExcelExporter(
            this,
            seller!!,
            historyToExport
        ).beginExport(statesToExport, typesToExport, object : HistoryExporter.Callback<ExcelExporter.ExcelExportResult> {
            override fun onSuccess(result: ExcelExporter.ExcelExportResult) {
                onExcelFileCreated(exportDestination, result)
            }

            // Every failure code gets the same toast, and the code and exception are not shown to
            // the user.
            override fun onFailed(code: Int, e: Exception) {
                BigToast.makeText(this@ChronicleHistoryActivity, getString(R.string.history_screen_failed_to_device_export), Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun onExcelFileCreated(exportDestination: Destination, result: ExcelExporter.ExcelExportResult) {
        // The toast joins path and filename with no separator added between them.
        BigToast.makeText(
            this,
            getString(R.string.history_screen_success_to_device_export, result.path + result.filename),
            Toast.LENGTH_LONG
        ).show()

        // Send the created file further if the chosen destination asks for it
        when(exportDestination){
            // DEVICE falls into the else branch, so the file is only written and reported in the
            // toast.
            Destination.SEND -> SaleHistoryExcelFilePostman(this, result).send()
            Destination.REPORT -> SaleHistoryExcelFilePostman(this, result).sendEmailToDara()
            else -> {}
        }
    }

    fun noOneExportOptionSelected() {
        val msg = resources.getString(R.string.history_screen_no_one_export_option_selected)
        BigToast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }
    fun onNothingToExportInSelected(statesToExport: Array<ChronicleObject.State>) {
        val msg = resources.getString(R.string.history_screen_nothing_to_export_in_selected_options)
        BigToast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }



    /*
    * History adapter listeners
    * */

    // A discount entry goes back to the main screen, which fills its form from the sale.
    override fun onItemClick(saleObject: ChronicleObject) {
        // Entries that are not discounts, or that have no request data, return quietly and the
        // screen stays open.
        val sale = (saleObject as? OnlineDiscountChrObj)?.httpRequest?.data ?: return
        setResult(RESULT_OK, Intent().putExtra(RESULT_INTENT_DARA_PAYLOAD_EXTRA, sale))
        finish()
    }

    override fun onItemLongClick(saleObject: ChronicleObject): Boolean {
        // Only ONLINE_DISCOUNT entries get a long-click menu; returning false leaves the long
        // click unconsumed for every other type.
        return when(saleObject.type) {
            ChronicleObject.Type.ONLINE_DISCOUNT -> onOnlineDiscountItemLongClick(saleObject)
            else -> false
        }
    }


    override fun onInfoClick(saleObject: ChronicleObject) {
        val title = getString(R.string.history_item_status_description_dialog_title)
        // A state with no description maps to "", and the check below then shows no dialog.
        val message: String = when (saleObject.state) {
            ChronicleObject.State.SUCCESS -> getString(R.string.history_item_status_success_description)
            ChronicleObject.State.IN_PROGRESS -> getString(R.string.history_item_status_in_progress_description)
            ChronicleObject.State.CONNECTION_ERROR -> getString(R.string.history_item_status_connection_error_description)
            ChronicleObject.State.SERVER_ERROR -> getString(R.string.history_item_status_server_error_description)
            else -> ""
        }

        if (message.isNotEmpty()) {
            TextDialog.getDialog(this, title, message).show()
        }
    }

    /*
    * Online-discount cases
    * */
    private fun onOnlineDiscountItemLongClick(saleObject: ChronicleObject): Boolean {
        // An entry whose request is still in progress gets no menu and does not consume the long
        // click.
        if (saleObject.state == ChronicleObject.State.IN_PROGRESS) {
            return false
        }

        val options = ArrayList<String>()
        options.add("Изменить и повторить")
        options.add("Удалить из списка")
        // The first action reuses onItemClick, returning the entry to the caller. The second
        // removes it from the Chronicler only, because the adapter is changed only through
        // onSaleRemoved.
        SinglechoiceDialogBuilder()
            .addAction(options[0]) { onItemClick(saleObject) }
            .addAction(options[1]) { chronicleList?.remove(saleObject) }
            .build(this)
            .show()
        return true
    }

    private fun requestStorageWritePermissions(): Boolean {
        // Returns true only when the permission is already held; otherwise it shows the system
        // request and returns false.
        val result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_STORAGE_PERMISSIONS_REQUEST_CODE)
        } else {
            return true
        }
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            WRITE_STORAGE_PERMISSIONS_REQUEST_CODE -> {
                // An empty grantResults, as when the request is cancelled, is treated the same as
                // a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportHistory()
                } else {
                    val message = resources.getString(R.string.history_screen_write_permissions_not_granted)
                    BigToast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }



    /*
    * Chronicler listener callbacks
    * Keep the list state in sync
    * */

    override fun onSaleAdded(saleObject: ChronicleObject) {
        // Keeps the adapter's copy in step when the Chronicler adds an entry.
        chronicleViewAdapter?.add(saleObject)
    }
    override fun onSaleUpdate(saleObjectBefore: ChronicleObject, newState: ChronicleObject.State) {
        // Passes the entry as it was before the change, together with its new state, so the
        // adapter can find the row and update it.
        chronicleViewAdapter?.update(saleObjectBefore, newState)
    }


    override fun onSaleRemoved(saleObject: ChronicleObject) {
        // This is the only path that removes a row from the list, including removals started from
        // the long-click menu.
        chronicleViewAdapter?.remove(saleObject)
    }

    /**
     * Chosen in the destination dialog: DEVICE keeps the file on the device, SEND calls send(),
     * and REPORT calls sendEmailToDara() on the postman.
     */
    enum class Destination {
        SEND, DEVICE, REPORT
    }
}
