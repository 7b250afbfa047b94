/*
 * Exercises the update check behind the main screen's version icon, with the stub data reporting
 * app.latestVersionCode=100 against an installed versionCode of 1. A newer version switches the
 * icon to its out-of-date drawable, posts one notification, and turns a tap into a store intent.
 * When a second server reports version 1, nothing changes on screen, so the test waits on the
 * watcher's private field instead. The last test sends an update request to the rate service to
 * check the failure type, then checks compareVersions directly.
 */
package com.mitera.kassa.lite.mainscreen

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.ImageView
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.StubServer.idleUntil
import com.mitera.kassa.lite.app.update.UpdateWatcher
import com.mitera.kassa.lite.app.update.UpdateWatcherReqManager
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.manager.RequestCallback
import com.mitera.kassa.lite.network.request.queue.RequestData
import com.mitera.kassa.lite.dara.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The update check behind the version icon of the main screen (installed versionCode 1). */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private fun icon(main: MainActivity) = main.findViewById<ImageView>(R.id.app_version_status_button)
    /**
     * The notification manager is read from the app on each access, after freshProcess has
     * replaced the app's state.
     */
    private val notifications get() = MainScreen.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @After
    fun tearDown() = AppState.leave()

    @Before
    fun setUp() {
        // Every test opens the main screen with this EUR seller already stored.
        MainScreen.freshProcess()
        MainScreen.eurSeller()
    }

    @Test
    fun aNewerVersionMarksTheIconPostsTheNoticeAndATapAsksTheStore() {
        val main = MainScreen.open()
        idleUntil { MainScreen.resId(icon(main).drawable) == R.drawable.app_version_out_of_date }

        // single() fails the test if no notification was posted or if more than one was.
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals(main.getString(R.string.app_notification_update_available_title),
            shadowOf(posted).contentTitle.toString())
        assertNotNull("the notice's channel exists, so the phone shows it",
            notifications.getNotificationChannel(posted.channelId))

        icon(main).performClick()
        // nextStartedActivity takes the intent the icon's click started, or null if none was
        // started.
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.mitera.kassa.lite", store.dataString)
    }

    @Test
    fun noNewerVersionLeavesTheIconAndATapSaysSo() {
        // Replacing 100 with 1 makes the server's latest version equal to the installed one.
        MainScreen.withServer({ it.replace("app.latestVersionCode=100", "app.latestVersionCode=1") }) {
            val main = MainScreen.open()
            // Equal versions change nothing on screen, so the test waits on the private field
            // mNewVersionCode of the UpdateWatcher singleton, read by reflection, until it holds
            // the answered code 1.
            val answered = UpdateWatcher::class.java.getDeclaredField("mNewVersionCode").apply { isAccessible = true }
            idleUntil { answered.getInt(UpdateWatcher.getInstance()) == 1 }

            assertEquals(R.drawable.ic_launcher, MainScreen.resId(icon(main).drawable))
            assertTrue(shadowOf(notifications).allNotifications.isEmpty())
            icon(main).performClick()
            // The toast carries the installed version name and code.
            assertEquals("No updates. Version 1.0 (1).", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(main).nextStartedActivity)
        }
    }

    @Test
    fun anAnswerWithoutAStatusIsReportedAsAFailureAndVersionsCompareNumberByNumber() {
        // the rate service answers valid JSON that has no status
        var failed: ReqBadResponse? = null
        // kassa.endpoint is pointed at the shared server's rate service with an empty to=
        // parameter, so the update request manager receives that service's answer.
        MainScreen.withProperty("kassa.endpoint", MainScreen.endpoint + "/v2/currency/rate?to=") {
            UpdateWatcherReqManager.getInstance().newRequest(MainScreen.app, object : RequestData {
                override fun getRequestParams(): Map<String, String> = emptyMap()
            }, object : RequestCallback<Int> {
                override fun onSuccess(newVersionCode: Int) {}
                override fun onError(errorRes: ReqBadResponse) {}
                // Only onFailed records anything. If the answer arrived through onSuccess or
                // onError, failed would stay null and the wait below would not be satisfied.
                override fun onFailed(failedRes: ReqBadResponse) { failed = failedRes }
            })
            idleUntil { failed != null }
        }
        // The JSON is valid, yet the missing status is reported as a JSON parse failure.
        assertEquals(ReqBadResponse.BasicType.DataJsonParseEx, failed!!.type)

        val watcher = UpdateWatcher.getInstance()
        // Parts are compared as numbers, so 10 beats 9, whereas a string comparison would put
        // "1.10" before "1.9".
        assertTrue(watcher.compareVersions("1.10", "1.9") > 0)
        // A missing trailing part compares equal to 0.
        assertEquals(0, watcher.compareVersions("1.2.0", "1.2"))
    }
}
