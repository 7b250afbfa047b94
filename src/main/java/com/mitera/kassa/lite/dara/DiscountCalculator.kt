/*
 * Keeps a percent discount field and a currency discount field in step for a known price. Each
 * field has a TextWatcher that, after the user edits it, converts the value through one of the two
 * calc overloads and writes the result into the other field. Writes go through silentSetText,
 * which detaches the target field's watcher, so the two watchers do not trigger each other. The
 * price starts at -1.0, meaning unknown, and no conversion runs until notifyPriceUpdate stores a
 * non-negative one. resetPrice returns to that unknown state.
 */
package com.mitera.kassa.lite.dara

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

import com.mitera.kassa.lite.api.finance.Coin

import kotlin.math.roundToInt

class DiscountCalculator(private val discountPercentEt: EditText,
                         private  val discountCurrencyEt: EditText ) {


    /**
     * A negative value means no price yet. Every conversion path and both clearing checks run only
     * when the price is at least zero.
     */
    private var price = -1.0

    private val currencyTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // When a deletion leaves this field empty, the percent field is cleared too. That
            // setText is not silent, so the percent watcher runs, but its afterTextChanged stops
            // on the empty value.
            if (before > 0 && s.isEmpty() && price >= 0) {
                discountPercentEt.setText("")
            }
        }

        override fun afterTextChanged(s: Editable) {
            // A currency value of "0" is not converted, so the percent field keeps what it had.
            if (s.toString().isEmpty() || s.toString() == NULL_DISCOUNT_CURRENCY_VALUE) return

            onCurrencyValueChange(s.toString())
        }
    }

    private val percentTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (before > 0 && s.isEmpty() && price >= 0) {
                discountCurrencyEt.setText("")
            }
        }

        override fun afterTextChanged(s: Editable) {
            val value = s.toString().trim()
            if (value.isEmpty() || value == NULL_DISCOUNT_PERCENT) return

            try {
                // Values above 100 are clamped. Writing "100" re-enters this watcher, which then
                // does the conversion, and the cursor is placed after the third character. A
                // non-integer makes toInt throw; the catch lets it fall through to
                // onPercentValueChange, which fails the same way and changes nothing.
                if (value.toInt() > 100) {
                    discountPercentEt.setText("100")
                    discountPercentEt.setSelection(3)
                    return
                }
            } catch (e: Exception) { }
            onPercentValueChange(value)
        }
    }


    init {
        discountCurrencyEt.addTextChangedListener(currencyTextWatcher)
        discountPercentEt.addTextChangedListener(percentTextWatcher)
    }

    fun notifyPriceUpdate(stringPrice: String) {
        if (stringPrice.isEmpty()) {
            silentSetText(discountCurrencyEt, currencyTextWatcher, "")
            return
        }

        try {
            // The price changes only on a successful parse, and the percent field is then
            // converted against it. On failure the old price stays and only the currency field is
            // emptied.
            price = stringPrice.trim().toDouble()
            onPercentValueChange(discountPercentEt.text.toString())
        }
        catch (e: Exception) {
            silentSetText(discountCurrencyEt, currencyTextWatcher, "")
        }
    }

    fun resetPrice() {
        this.price = -1.0
    }

    /**
     * Accepts current discount values and calculates updates
     */
    fun recalculate() {
        // The currency pass reads the amount the percent pass just wrote, so the percent field is
        // rewritten as the rounded percent of that amount.
        onPercentValueChange(discountPercentEt.text.toString())
        onCurrencyValueChange(discountCurrencyEt.text.toString())
    }

    private fun onPercentValueChange(fieldValue: String) {
        if (price < .0) return

        try {
            // Declaring the value as Int makes Kotlin pick the calc overload that returns a
            // currency amount.
            val validValue: Int = fieldValue.trim { it <= ' ' }.toInt()
            val newCurrencyValue = calc(price, validValue)
            // A negative result means calc saw a non-positive price, and the field is left as it
            // is.
            if (newCurrencyValue >= .0) {
                silentSetText(discountCurrencyEt, currencyTextWatcher, Coin.displayAmount(newCurrencyValue))
            }
        }
        catch (e: Exception) {}
    }

    private fun onCurrencyValueChange(fieldValue: String) {
        if (price < 0) return

        try {
            // Declaring the value as Float selects the calc overload that returns a percent.
            val validValue: Float = fieldValue.trim { it <= ' ' && it <= ',' && it <= '.' }.toFloat()
            val newPercentValue = calc(price, validValue)
            if (newPercentValue >= 0) {
                silentSetText(discountPercentEt, percentTextWatcher, newPercentValue.toString())
            }
        }
        catch (e: Exception) {}
    }

    /**
     * Detaching the watcher for the write keeps a programmatic update from triggering a conversion
     * back the other way.
     */
    private fun silentSetText(view: TextView, observer: TextWatcher, text: String) {
        view.removeTextChangedListener(observer)
        view.text = text
        view.addTextChangedListener(observer)
    }

    companion object {

        private const val NULL_DISCOUNT_CURRENCY_VALUE = "0"
        private const val NULL_DISCOUNT_PERCENT = "--"

        /**
         * returns percent number if success!
         */
        @JvmStatic
        fun calc(rawTotal: Double, currencyValue: Float): Int {
            // Amounts above the total cap the result at 100. Otherwise the ratio is rounded to the
            // nearest integer: total 200.0 and amount 30 give 30*100/200 = 15. A total of zero or
            // less returns -1.
            return if (rawTotal > 0) {
                if (currencyValue > rawTotal) {
                    100
                }
                else {
                    (currencyValue * 100 / rawTotal).roundToInt()
                }
            }
            else -1
        }

        /**
         * returns currency number if success!
         */
        @JvmStatic
        fun calc(rawTotal: Double, percentageValue: Int): Double {
            // Percentages of 100 or more return the whole total, and 0 or less return 0.0.
            // Otherwise, total 200.0 at 15 gives 15*200/100 = 30.0. A non-positive total returns
            // -1.0.
            if (rawTotal > 0) {
                var newCurrencyValue = rawTotal
                if (percentageValue < 100) {
                    newCurrencyValue = if (percentageValue <= 0) {
                        0.0
                    }
                    else {
                        percentageValue * rawTotal / 100
                    }
                }
                return newCurrencyValue
            }

            return -1.0
        }

    }

}
