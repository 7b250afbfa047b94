/*
 * Checks the main screen's shop balance bar under Robolectric: each test starts from emptied app
 * singletons, stores a seller, opens MainActivity and waits with idleUntil until the bar shows an
 * expected state. The first test changes the balance by running a pull inside
 * MainScreen.withServer, which briefly points kassa.endpoint at a second stub server. It then taps
 * the bar outside that block, which sends the request back to the shared server. The other tests
 * cover the colour thresholds, a refused check and an unreachable server.
 */
package com.mitera.kassa.lite.mainscreen

import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.StubServer.idleUntil
import com.mitera.kassa.lite.api.finance.currency.Currency
import com.mitera.kassa.lite.app.view.progress.bar.BalanceStateBar
import com.mitera.kassa.lite.dara.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The shop balance bar of the main screen. */
@RunWith(RobolectricTestRunner::class)
class ShopBalanceBarTest {
    private fun bar(main: MainActivity) = main.findViewById<BalanceStateBar>(R.id.pb_shop_balance)

    /**
     * A refresh in progress makes the bar indeterminate, so this only becomes true once an answer
     * has been applied and the exact progress is shown.
     */
    private fun shown(main: MainActivity, progress: Int) =
        bar(main).let { it.visibility == View.VISIBLE && !it.isIndeterminate && it.progress == progress }

    /** What a pull on the screen calls when it is let go (the layout's own refresh listener). */
    private fun pull(main: MainActivity) {
        // The layout's private mListener field is read by reflection and called directly, so the
        // test runs the same refresh code as a released pull without simulating touch gestures.
        val layout = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
    }

    @After
    fun tearDown() = AppState.leave()

    /**
     * Emptying the singletons first makes the seller stored by each test the only one the screen
     * can read.
     */
    @Before
    fun setUp() = MainScreen.freshProcess()

    @Test
    fun theBonusStateIsShownInItsColourAndPullOrTapRefreshesIt() {
        MainScreen.rubSeller()
        val main = MainScreen.open()
        // The stub data holds 72.5 RUB for this seller, and the bar shows it as 72.
        idleUntil { shown(main, 72) }
        assertEquals(R.drawable.balance_bar_state_high, MainScreen.resId(bar(main).progressDrawable))

        // The pull must happen inside the block, while kassa.endpoint names the second server
        // whose copy holds 10 RUB. Once the block returns, that server is stopped and the property
        // is restored.
        MainScreen.withServer({ it.replace("merchant.rubshop.account1=72.5 RUB", "merchant.rubshop.account1=10 RUB") }) {
            pull(main)
            idleUntil { shown(main, 10) }
        }
        // A progress of 10 is below 33, so the low drawable is chosen.
        assertEquals(R.drawable.balance_bar_state_low, MainScreen.resId(bar(main).progressDrawable))
        assertEquals(main.getString(R.string.shop_msg_balance_updated), ShadowToast.getTextOfLatestToast())
        assertFalse(main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing)

        // This tap is outside withServer, so the shared server answers 72 again.
        bar(main).performClick()
        idleUntil { shown(main, 72) }
    }

    @Test
    fun theColourFollowsTheThirdsOfTheBar() {
        MainScreen.eurSeller()
        // Progress is set directly here, so the drawable choice is tested without any network
        // request.
        val bar = bar(MainScreen.open())
        // Each pair of entries sits on either side of a boundary: 32 and 33 for the lower one, 65
        // and 66 for the upper one.
        mapOf(32 to R.drawable.balance_bar_state_low, 33 to R.drawable.balance_bar_state_middle,
              65 to R.drawable.balance_bar_state_middle, 66 to R.drawable.balance_bar_state_high).forEach { (p, d) ->
            bar.progress = p
            assertEquals("progress $p", d, MainScreen.resId(bar.progressDrawable))
        }
    }

    @Test
    fun aRefusedRefreshIsToldAndAFailedOneKeepsTheBarAsItWas() {
        // The server refuses this key, so the startup balance request leaves the bar invisible.
        MainScreen.seller("1001", "wrongKey", Currency.Tag.RUB)
        val unknown = MainScreen.open()
        idleUntil { bar(unknown).visibility == View.INVISIBLE }
        bar(unknown).performClick()
        // The toast is posted only after the tap's request is answered, so the test waits for it
        // before comparing its text.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(unknown.getString(R.string.api_response_interpreter_auth_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, bar(unknown).visibility)

        // The second half needs its own process state and a seller whose balance the stub reports
        // as 40.
        MainScreen.freshProcess()
        MainScreen.eurSeller()
        val known = MainScreen.open()
        idleUntil { shown(known, 40) }
        // The toast is cleared here so the null check at the end sees only toasts raised by the
        // failing tap.
        ShadowToast.reset()
        // Port 1 on the loopback address is used as an endpoint where the connection is expected
        // to fail.
        MainScreen.withProperty("kassa.endpoint", "http://127.0.0.1:1") {
            bar(known).performClick()
            // This is checked right after the click, before any idling, while the request is still
            // pending.
            assertTrue(bar(known).isIndeterminate)
            // A transport failure is not told (Shop.kt reports only answered failures).
            idleUntil { shown(known, 40) }
        }
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
