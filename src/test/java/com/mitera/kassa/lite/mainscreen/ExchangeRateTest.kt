/*
 * Checks how the main screen of a RUB seller loads, shows and keeps the EUR/RUB rate. storeRubRate
 * writes a rate table into preferences with a chosen age, so a test can open the screen with a
 * fresh or an expired rate. The stub server's rate, as the asserts show, is 98.5, which tells a
 * fetched rate apart from the stored 90.0. A failed load shows a toast only when no stored rate
 * exists. setUp prepares a fresh process with a RUB seller, and tearDown leaves AppState.
 */
package com.mitera.kassa.lite.mainscreen

import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.StubServer.idleUntil
import com.mitera.kassa.lite.dara.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The exchange rate of a non-EUR seller on the main screen. */
@RunWith(RobolectricTestRunner::class)
class ExchangeRateTest {
    private fun rateText(main: MainActivity) = main.findViewById<TextView>(R.id.tvKurs).text.toString()

    /** The stored table the way Bank saves it, with one RUB rate taken [hoursAgo] hours ago. */
    private fun storeRubRate(value: Double, hoursAgo: Long) {
        // The update time is set back by hoursAgo. The updateInterval of 43200000 ms is 12 hours,
        // so a rate 11 hours old is still current and one 13 hours old has expired.
        val time = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo)
        MainScreen.prefs().saveString("exchange_rate_table",
            """{"rateList":[{"currency":{"tag":"RUB"},"value":$value,"updateTime":$time,"updateInterval":43200000}]}""")
    }

    @After
    fun tearDown() = AppState.leave()

    @Before
    fun setUp() {
        MainScreen.freshProcess()
        MainScreen.rubSeller()
    }

    @Test
    fun theRateServicesRateIsShownAndStoredBesideTheBalanceAndTheUpdateState() {
        val main = MainScreen.open()
        // the start sends the balance, update and rate requests at once; each gets its answer
        idleUntil {
            // The balance, update and rate answers arrive in no fixed order, so one wait covers
            // all three: the rate text, the balance bar at 72 and the out-of-date version icon.
            rateText(main) == "Rate EUR/RUB: 98.5" && main.findViewById<ProgressBar>(R.id.pb_shop_balance).progress == 72 &&
                MainScreen.resId(main.findViewById<ImageView>(R.id.app_version_status_button).drawable) == R.drawable.app_version_out_of_date
        }
        assertEquals("Price, RUB", main.findViewById<EditText>(R.id.edSumma).hint.toString())
        // The fetched rate is also written into the stored table, which a later start can reuse.
        assertTrue(MainScreen.prefs().getString("exchange_rate_table", "").contains("\"value\":98.5"))
    }

    @Test
    fun aStoredRateIsUsedFor12HoursThenFetchedAgain() {
        storeRubRate(90.0, hoursAgo = 11)
        val cached = MainScreen.open()
        // The wait is for any rate at all. The shown value must then be the stored 90.0, because
        // 11 hours is within the 12-hour interval.
        idleUntil { rateText(cached) != "Rate EUR/RUB: not loaded" }
        assertEquals("Rate EUR/RUB: 90.0", rateText(cached))

        storeRubRate(90.0, hoursAgo = 13)
        // At 13 hours the stored rate has expired, so the screen fetches again and shows the
        // server's 98.5.
        val refetched = MainScreen.open()
        idleUntil { rateText(refetched) == "Rate EUR/RUB: 98.5" }
    }

    @Test
    fun aFailedLoadShowsItsMessageUnlessAnOlderRateIsKept() {
        // The rate URL is pointed at a path that serves no rate, so every load inside the block
        // fails.
        MainScreen.withProperty("kassa.rate.url", MainScreen.endpoint + "/no/such/rate") {
            val failed = MainScreen.open()
            // Failure is reported asynchronously, so the looper runs until a toast appears.
            idleUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(failed.getString(R.string.main_screen_exchange_rate_view_text_currency_loading_failed),
                ShadowToast.getTextOfLatestToast())
            assertEquals("Rate EUR/RUB: not loaded", rateText(failed))

            // The toast is reset so the null check below means that no new toast was shown. With
            // an expired 13-hour rate stored, a failed load keeps showing 90.0 silently.
            ShadowToast.reset()
            storeRubRate(90.0, hoursAgo = 13)
            val stale = MainScreen.open()
            idleUntil { rateText(stale) == "Rate EUR/RUB: 90.0" }
            assertNull(ShadowToast.getTextOfLatestToast())
        }
    }
}
