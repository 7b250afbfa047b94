/*
 * Covers the main screen's discount calculator. The percent, amount and item id fields stay
 * disabled behind overlay views until they are long-pressed, and Done locks them again. While the
 * discount is open, editing the percent, the amount or the price recomputes the other discount
 * field. setUp calls MainScreen.freshProcess and eurSeller before any screen opens, and tearDown
 * leaves AppState. A saved discount and item id written to preferences beforehand show up when the
 * screen opens.
 */
package com.mitera.kassa.lite.mainscreen

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.mitera.kassa.lite.AppState
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.dara.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The discount calculator and the locked fields of the main screen. */
@RunWith(RobolectricTestRunner::class)
class DiscountFieldsTest {
    /**
     * Each test assigns main before touching a view. The getters below look their view up on every
     * access, so they always read the current screen.
     */
    private lateinit var main: MainActivity
    private val price get() = main.findViewById<EditText>(R.id.edSumma)
    private val percent get() = main.findViewById<EditText>(R.id.edit_text_discount_percent)
    private val amount get() = main.findViewById<EditText>(R.id.edit_text_discount_currency)
    private val percentLock get() = main.findViewById<View>(R.id.discount_percent_click_view)
    private val amountLock get() = main.findViewById<View>(R.id.discount_currency_click_view)
    private val shade get() = main.findViewById<View>(R.id.discount_colorize_view)

    @After
    fun tearDown() = AppState.leave()

    @Before
    fun setUp() {
        MainScreen.freshProcess()
        MainScreen.eurSeller()
    }

    @Test
    fun percentAndAmountFollowEachOtherAndThePriceBetweenLongPressAndDone() {
        main = MainScreen.open()
        assertFalse(percent.isEnabled)

        // A long press unlocks the percent field and hides the shade overlay while editing.
        assertTrue(percentLock.performLongClick())
        assertTrue(percent.isEnabled)
        assertEquals(View.GONE, shade.visibility)
        price.setText("80")
        percent.setText("15")
        // 15 % of 80 gives an amount of 12.0. Changing the price to 200 then recomputes the amount
        // to 30.0, and the percent stays as it is.
        assertEquals("12.0", amount.text.toString())
        price.setText("200")
        assertEquals("30.0", amount.text.toString())
        // Done disables the field again and brings back both the shade and the lock overlay.
        percent.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(percent.isEnabled)
        assertEquals(View.VISIBLE, shade.visibility)
        assertEquals(View.VISIBLE, percentLock.visibility)

        assertTrue(amountLock.performLongClick())
        amount.setText("50")
        // An amount of 50 on a price of 200 gives 25 %. The percent is shown without decimals,
        // while the amount is shown with one.
        assertEquals("25", percent.text.toString())
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(amount.isEnabled)
    }

    @Test
    fun aTapOnlyHintsAndValuesAreCappedAndClearedTogether() {
        main = MainScreen.open()
        // A plain tap only shows the hold-to-edit hint. The field stays disabled.
        percentLock.performClick()
        assertEquals(main.getString(R.string.main_screen_msg_hold_to_edit), ShadowToast.getTextOfLatestToast())
        assertFalse(percent.isEnabled)

        percentLock.performLongClick()
        price.setText("80")
        percent.setText("150")
        // A percent of 150 is capped at 100. That makes the amount equal to the whole price of
        // 80.0.
        assertEquals("100", percent.text.toString())
        assertEquals("80.0", amount.text.toString())

        // Clearing the amount also clears the percent, rather than leaving a stale value.
        amount.setText("")
        assertEquals("", percent.text.toString())
    }

    @Test
    fun theSavedDiscountAndItemIdComeBackAndTheItemIdIsLockedLikeTheDiscount() {
        // Preferences are written before the screen opens, so it reads them on creation. The saved
        // 10 % of a price of 50 gives an amount of 5.0.
        MainScreen.prefs().saveString("saved_discount", "10")
        MainScreen.prefs().saveBoolean("ask_item_id", true)
        MainScreen.prefs().saveLong("item_id", 42L)
        main = MainScreen.open()
        price.setText("50")
        assertEquals("5.0", amount.text.toString())

        val itemId = main.findViewById<EditText>(R.id.edIdTovar)
        val itemLock = main.findViewById<View>(R.id.item_id_colorize_view)
        // ask_item_id shows the item id container. The stored id of 42 is filled in and locked,
        // and it unlocks and relocks through the same long-press and Done cycle as the discount.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.itemIdFrameLayoutContainer).visibility)
        assertEquals("42", itemId.text.toString())
        assertFalse(itemId.isEnabled)
        assertTrue(itemLock.performLongClick())
        assertTrue(itemId.isEnabled)
        assertEquals(View.GONE, itemLock.visibility)
        itemId.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(itemId.isEnabled)
        assertEquals(View.VISIBLE, itemLock.visibility)
    }
}
