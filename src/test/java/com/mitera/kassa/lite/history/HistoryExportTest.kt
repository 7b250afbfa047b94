/*
 * Robolectric tests cover exporting the history to an .xls workbook. The user presses the export
 * button, grants the storage permission, ticks states in a multi-choice dialog and then picks a
 * destination: 0 saves to the device, 1 shares and 2 reports. Entries are added straight through
 * the Chronicler singleton, except one sale sent to the server through HistoryFixture. The saved
 * sheet is read back with Apache POI. Each test checks the file contents, the remembered state
 * choice, the intents handed to the chooser or the error toasts.
 */
package com.mitera.kassa.lite.history

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.widget.ImageView
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.api.dara.cash.withdrawal.DaraCashWithdrawalPayload
import com.mitera.kassa.lite.api.dara.payment.online.DaraOnlinePayment
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject.State
import com.mitera.kassa.lite.dara.history.chronicler.Chronicler
import com.mitera.kassa.lite.dara.history.chronicler.`object`.CardRegisterChrObj
import com.mitera.kassa.lite.dara.history.chronicler.`object`.CashWithdrawalChrObj
import com.mitera.kassa.lite.dara.history.chronicler.`object`.OnlinePaymentM2ChrObj
import com.mitera.kassa.lite.dara.history.screen.ChronicleHistoryActivity
import com.mitera.kassa.lite.history.HistoryFixture.app
import com.mitera.kassa.lite.network.request.HttpRequest
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.CellStyle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import android.support.v7.app.AlertDialog as StatesDialog

@RunWith(RobolectricTestRunner::class)
class HistoryExportTest {
    /**
     * The singletons are reset so that entries and remembered choices do not carry between tests.
     * Storage is mounted, so saving can succeed unless a test changes that.
     */
    @Before
    fun setUp() {
        HistoryFixture.forgetSingletons()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After
    fun tearDown() = AppState.leave()

    /** A sale done against the server, a paid payment, a refused registration and an unsent withdrawal. */
    private fun historyWithFourEntries(): ChronicleHistoryActivity {
        // The sale must be answered "ok" by the server. It is a 64.9 price with 15 % discount and
        // becomes the "Discount" row.
        val seller = HistoryFixture.eurSeller()
        assertEquals("ok", HistoryFixture.sendSale(HistoryFixture.discountPayload(seller, "4000123412341234", 64.9, 15)))
        val chronicler = Chronicler.getInstance(app)
        val payment = DaraOnlinePayment().apply { this.seller = seller; buyer = Buyer().apply { daraCard.id = "4000999988887777" }; price = Coin(20.0, seller.currency); discount = 5 }
        // The payment is fully covered (20.0 paid, 0.0 left), which gives the status "Paid in
        // full: 20.0 EUR".
        chronicler.addOrUpdate(OnlinePaymentM2ChrObj(payment).apply { probPayedByDara = Coin(20.0, seller.currency); probLeftToPay = Coin(0.0, seller.currency) }, State.SUCCESS)
        val registration = CardRegisterChrObj(Buyer().apply { daraCard.id = "4000567856785678"; phone = "+996555123456" })
        // The registration's own error text is what the export writes as its status.
        registration.errorStatusMessage = "Card is already registered"
        chronicler.addOrUpdate(registration, State.SERVER_ERROR)
        val cash = DaraCashWithdrawalPayload().apply { this.seller = seller; buyer = Buyer().apply { daraCard.id = "4000999988887777" }; price = Coin(5.0, seller.currency) }
        // The withdrawal is recorded as an HttpRequest keyed by its transaction id, with
        // CONNECTION_ERROR, so its status reads "Withdrawal: no connection".
        chronicler.addOrUpdate(CashWithdrawalChrObj(HttpRequest(cash, cash.transactionId)), State.CONNECTION_ERROR)
        return HistoryFixture.openHistoryFromMain().history
    }

    /** Clicks export and, in the states dialog, ticks the given options (0 done, 1 in progress, 2 no connection, 3 server error). */
    private fun chooseStates(history: ChronicleHistoryActivity, vararg options: Int): StatesDialog {
        history.findViewById<ImageView>(R.id.btn_export_history).performClick()
        // The states dialog is the support-library AlertDialog, aliased StatesDialog, while the
        // destination dialog that follows is the framework one.
        StubServer.idleUntil { ShadowDialog.getLatestDialog() is StatesDialog }
        val dialog = ShadowDialog.getLatestDialog() as StatesDialog
        // Each option is ticked by a click at its position, with the position as the item id.
        options.forEach { dialog.listView.performItemClick(null, it, it.toLong()) }
        return dialog
    }

    private fun StatesDialog.done() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StubServer.idleUntil { true }
    }

    private fun chooseDestination(history: ChronicleHistoryActivity, vararg states: Int, destination: Int) {
        ShadowToast.reset()
        chooseStates(history, *states).done()
        // Clicking an item of the framework destination dialog chooses where the file goes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(destination)
        // Every destination waits for the "Saved to" toast, because the file is saved before it is
        // shared or reported; the reset above keeps an earlier toast from matching.
        StubServer.idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Saved to") == true }
    }

    /**
     * single() requires exactly one exported file in the KassaLite folder.
     */
    private fun exportedFile(): File =
        File(Environment.getExternalStorageDirectory(), "KassaLite").listFiles()!!.single()

    @Test
    fun exportToTheDeviceWritesTheChosenStatesAndRemembersThem() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val history = historyWithFourEntries()

        // With done, no connection and server error ticked, all four entries match and only "in
        // progress" is left out.
        chooseDestination(history, 0, 2, 3, destination = 0)

        val file = exportedFile()
        assertEquals("Saved to /KassaLite/" + file.name, ShadowToast.getTextOfLatestToast())
        assertTrue(file.name.endsWith("_v1.0_1.xls"))
        val sheet = file.inputStream().use { HSSFWorkbook(it) }.getSheet("History")
        assertEquals(listOf("No.", "Type", "Seller id", "Buyer", "Item id", "Price", "Currency", "Discount",
                            "Discount, EUR", "Date", "Status"),
                     sheet.getRow(0).map { it.stringCellValue })
        // each header cell keeps its own alignment
        assertEquals(CellStyle.ALIGN_RIGHT, sheet.getRow(0).getCell(0).cellStyle.alignment)
        assertEquals(CellStyle.ALIGN_GENERAL, sheet.getRow(0).getCell(1).cellStyle.alignment)
        // lastRowNum counts from zero, so 4 means the header plus four entries.
        assertEquals(4, sheet.lastRowNum)
        val rows = (1..4).map { sheet.getRow(it) }
        // Rows come newest first, the reverse of the order the entries were added.
        assertEquals(listOf("Cash withdrawal", "Card registration", "Payment", "Discount"), rows.map { it.getCell(1).stringCellValue })
        assertEquals(listOf("Withdrawal: no connection", "Card is already registered", "Paid in full: 20.0 EUR", "Discount done"),
                     rows.map { it.getCell(10).stringCellValue })
        assertEquals("EUR", rows[0].getCell(6).stringCellValue)
        // The price cell holds the raw amount as a number, not as text.
        assertEquals(64.9, rows[3].getCell(5).numericCellValue, 0.0)
        // rounded as the confirm dialog shows it: 15 % of 64.90 is 9.735
        assertEquals(9.74, rows[3].getCell(8).numericCellValue, 0.001)

        // the chosen states are offered again next time
        val again = chooseStates(history)
        // The dialog opens with the last choice ticked: 0, 2 and 3 are checked and 1 is not.
        assertEquals(listOf(true, false, true, true), (0..3).map { again.listView.isItemChecked(it) })
    }

    @Test
    fun aHistoryOfSeveralHundredSalesIsExported() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        HistoryFixture.eurSeller()
        val chronicler = Chronicler.getInstance(app)
        // Each id is "4000" plus the index padded to twelve digits, for example 7 gives
        // "4000000000000007", so all 400 entries differ.
        repeat(400) { chronicler.addOrUpdate(CardRegisterChrObj(Buyer().apply { daraCard.id = "4000%012d".format(it) }), State.SUCCESS) }

        chooseDestination(HistoryFixture.openHistoryFromMain().history, 0, destination = 0)
        // 400 data rows sit below the header.
        assertEquals(400, exportedFile().inputStream().use { HSSFWorkbook(it) }.getSheet("History").lastRowNum)
    }

    @Test
    fun theStatesDialogOfARecreatedScreenStillExports() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The history screen is built from its own intent under a controller, so the test can
        // recreate it while the dialog is open.
        val screen = Robolectric.buildActivity(ChronicleHistoryActivity::class.java, historyWithFourEntries().intent).setup()
        chooseStates(screen.get(), 0)
        screen.recreate()

        (ShadowDialog.getLatestDialog() as StatesDialog).apply { listView.performItemClick(null, 0, 0) }.done()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(0)
        StubServer.idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Saved to") == true }
    }

    @Test
    fun sharingAndReportingHandTheFileToTheChooser() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val history = historyWithFourEntries()

        // Only state 2 is ticked, which matches the withdrawal entry; destination 1 wraps an
        // ACTION_SEND of the Excel type in a chooser.
        chooseDestination(history, 2, destination = 1)
        val share = shadowOf(history).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val send = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/vnd.ms-excel", send.type)
        // the file leaves the app through its FileProvider, never as a file:// URI
        assertEquals("content", send.data!!.scheme)
        // The same content URI is both the intent's data and its EXTRA_STREAM.
        assertEquals(send.data, send.getParcelableExtra(Intent.EXTRA_STREAM))

        // No states are ticked here, because the previous export's choice is offered again.
        chooseDestination(history, destination = 2)
        val report = shadowOf(history).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, report.action)
        // The report goes to a fixed mailto address and carries the same file URI as the share.
        assertEquals("mailto:support@example.com", report.dataString)
        assertEquals(send.data, report.getParcelableExtra(Intent.EXTRA_STREAM))
        // ACTION_SENDTO's read grant covers the attachment only through its ClipData
        assertEquals(send.data, report.clipData!!.getItemAt(0).uri)
        assertTrue(report.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun emptySelectionNothingToExportAndUnwritableStorageGiveTheirMessages() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val history = historyWithFourEntries()

        // Nothing was exported before in this test, so nothing is ticked yet.
        chooseStates(history).done()
        assertEquals("Select at least one option.", ShadowToast.getTextOfLatestToast())

        // "In progress" alone matches none of the four entries.
        chooseStates(history, 1).done()
        assertEquals("Nothing to export for the selected options.", ShadowToast.getTextOfLatestToast())

        // With read-only storage, states that do match entries still fail at saving, which gives
        // the failure toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY)
        chooseStates(history, 1, 0).done()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(0)
        StubServer.idleUntil { ShadowToast.getTextOfLatestToast() == "Failed to save the file." }
    }

    @Test
    fun exportAsksForTheStoragePermissionAndTellsWhenItIsDenied() {
        val history = historyWithFourEntries()
        history.findViewById<ImageView>(R.id.btn_export_history).performClick()
        // Without the permission, the export button asks for write access instead of showing the
        // states dialog.
        val asked = shadowOf(history).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())

        history.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("No permission to write to storage.", ShadowToast.getTextOfLatestToast())

        // Once the permission is granted, the same flow goes on to the states dialog.
        history.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        StubServer.idleUntil { ShadowDialog.getLatestDialog() is StatesDialog }
    }
}
