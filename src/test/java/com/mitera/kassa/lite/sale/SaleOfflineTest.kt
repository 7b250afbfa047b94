/*
 * Covers card sales confirmed while the phone is offline: each is queued in the offline storage,
 * recorded in the history as a connection error, and given a scheduled repeater job. Later it is
 * resent by the history screen's refresh, by an app start with auto-repeat on, or by the alarm
 * receiver. A shared helper stores a RUB seller, opens the main screen with the network still on,
 * then switches the network off before filling and confirming the sale. Success is judged by
 * comparing the server's count of matching sale records before and after the resend. The last test
 * covers how boot and the auto-repeat setting add or remove the repeater job.
 */
package com.mitera.kassa.lite.sale

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.StubServer
import com.mitera.kassa.lite.api.dara.discount.online.OnlineDiscountReqOfflineStorage
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.screen.ChronicleHistoryActivity
import com.mitera.kassa.lite.dara.main.MainActivity
import com.mitera.kassa.lite.dara.main.request.repeater.SaleOfflineReqAlarmReceiver
import com.mitera.kassa.lite.dara.main.request.repeater.SaleOfflineReqJobService
import com.mitera.kassa.lite.dara.settings.SettingsActivity
import com.mitera.kassa.lite.sale.SaleKit.app
import com.mitera.kassa.lite.sale.SaleKit.button
import com.mitera.kassa.lite.sale.SaleKit.confirmSale
import com.mitera.kassa.lite.sale.SaleKit.fill
import com.mitera.kassa.lite.sale.SaleKit.network
import com.mitera.kassa.lite.sale.SaleKit.newestHistory
import com.mitera.kassa.lite.sale.SaleKit.openMain
import com.mitera.kassa.lite.sale.SaleKit.prefs
import com.mitera.kassa.lite.sale.SaleKit.queue
import com.mitera.kassa.lite.sale.SaleKit.saveSeller
import com.mitera.kassa.lite.sale.SaleKit.serverSales
import com.mitera.kassa.lite.sale.SaleKit.str
import com.mitera.kassa.lite.sale.SaleKit.toast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SaleOfflineTest {
    @Before fun before() = SaleKit.clean()
    @After fun after() = AppState.leave()

    /**
     * The card's last four digits and the price of 100, as the messages show them.
     */
    private val desc = "****-1234, 100,0 RUB"

    /** A card sale confirmed while the phone has no network. */
    private fun offlineSale(key: String = "rubShopKey1001"): ActivityController<MainActivity> {
        saveSeller("1001", key, Currency.Tag.RUB)
        val controller = openMain()
        // The network goes off only after the main screen has loaded, so the startup requests
        // succeed and only the sale fails.
        network(false)
        controller.get().fill("4000123412341234", "100", "10")
        controller.get().findViewById<View>(R.id.btn_send_data).performClick()
        controller.get().confirmSale()
        return controller
    }

    /**
     * Only jobs with the repeater's id and service class are counted.
     */
    private fun repeaterJobs() = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        .filter { it.id == SaleOfflineReqJobService.SALE_JOB_ID && it.service.className == SaleOfflineReqJobService::class.java.name }

    /** The queue as the app saved it for its next start. */
    private fun storedQueue() = prefs().getString("online_discount_req_offline_storage_key", "")

    /**
     * Counts records rather than checking that one exists, because the shared server may already
     * hold such sales from earlier tests.
     */
    private fun sentToServer() = serverSales("1001").values.count { it.startsWith("discount 4000123412341234 100.0 RUB") }

    @Test
    fun withoutConnectionTheSaleIsQueuedAndTheHistoryRefreshResendsIt() {
        val main = offlineSale().get()
        assertEquals(str(R.string.online_discount_msg_server_error_no_connection) + " " + str(R.string.main_screen_msg_discount_error, desc), toast())
        assertEquals(ChronicleObject.State.CONNECTION_ERROR, newestHistory().state)
        assertEquals(str(R.string.online_discount_msg_server_error_no_connection), newestHistory().buildDisplayStatusMessage())
        assertEquals(1, queue().size)
        assertEquals(1, repeaterJobs().size)
        val before = sentToServer()

        network(true)
        main.window.decorView.button("History").performClick()
        // The history screen is built from the intent the button's click started, as the app would
        // start it.
        val history = Robolectric.buildActivity(ChronicleHistoryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        history.findViewById<View>(R.id.btn_refresh).performClick()
        // The refresh first reports that one request is waiting in storage, before the resend is
        // answered.
        assertEquals(str(R.string.history_screen_msg_exist_requests_in_storage, 1), toast())
        StubServer.idleUntil { queue().isEmpty() }

        assertEquals(str(R.string.online_discount_offline_storage_msg_send_success).replace("%desc%", desc), toast())
        assertEquals(before + 1, sentToServer())
        // The resend updates the same history entry to SUCCESS.
        assertEquals(ChronicleObject.State.SUCCESS, newestHistory().state)
    }

    @Test
    fun theAppStartWithAutoRepeatResendsTheStoredSaleAndReportsTheServersRefusal() {
        // The server refuses this key when the sale is resent.
        val controller = offlineSale(key = "revokedKey")
        controller.pause()
        // Waits until the queue holding this card has been written to preferences, which the
        // restart below reads.
        StubServer.idleUntil { storedQueue().contains("4000123412341234") }

        // The process starts again: the storage is read anew and the app starts with auto-repeat on.
        OnlineDiscountReqOfflineStorage::class.java.getDeclaredField("offlineStorage").apply { isAccessible = true }.set(null, null)
        prefs().saveBoolean("auto_repeat_sale_requests", true)
        network(true)
        app.onCreate()
        StubServer.idleUntil { queue().isEmpty() }

        assertEquals(str(R.string.online_discount_offline_storage_msg_send_failed).replace("%desc%", desc)
            + str(R.string.api_response_interpreter_auth_failed), toast())
        // A sale the server refused is not kept in the stored queue.
        assertFalse(storedQueue().contains("4000123412341234"))
    }

    @Test
    fun theRepeaterJobKeepsTheSaleWhileOfflineAndTheAlarmSendsIt() {
        offlineSale().pause()
        val before = sentToServer()

        val job = Robolectric.buildService(SaleOfflineReqJobService::class.java).create().get()
        // While still offline, the job finishes and leaves the sale in the queue.
        job.onStartJob(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(job).isJobFinished)
        assertEquals(1, queue().size)

        network(true)
        // The alarm receiver is given an empty intent; with the network back on, it sends the
        // queued sale.
        SaleOfflineReqAlarmReceiver().onReceive(app, Intent())
        StubServer.idleUntil { queue().isEmpty() }
        assertEquals(str(R.string.online_discount_offline_storage_msg_send_success).replace("%desc%", desc), toast())
        assertEquals(before + 1, sentToServer())
        assertFalse(storedQueue().contains("4000123412341234"))
    }

    @Test
    fun bootAndTheAutoRepeatSettingScheduleOrCancelTheRepeater() {
        // With freshly cleaned storage, the boot broadcast leads to exactly one repeater job.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, repeaterJobs().size)

        // Saves valid credentials with the given toggle. The settings screen finishes only after
        // the check succeeds, so waiting for isFinishing also waits for the save.
        fun saveSettings(autoRepeat: Boolean) {
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            settings.findViewById<EditText>(R.id.edId).setText("1001")
            settings.findViewById<EditText>(R.id.edKey).setText("rubShopKey1001")
            settings.window.decorView.findViewWithTag<View>("RUB").performClick()
            settings.findViewById<CheckBox>(R.id.check_box_auto_repeat_failed_sales).isChecked = autoRepeat
            settings.window.decorView.button("Save").performClick()
            StubServer.idleUntil { settings.isFinishing }
        }
        saveSettings(autoRepeat = false)
        // Turning auto-repeat off cancels the pending job, and a later boot does not schedule a
        // new one.
        assertEquals(0, repeaterJobs().size)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, repeaterJobs().size)

        saveSettings(autoRepeat = true)
        assertEquals(1, repeaterJobs().size)
    }
}
