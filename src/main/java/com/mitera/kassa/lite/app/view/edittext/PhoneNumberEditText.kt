/*
 * Provides a phone number field and a helper that normalizes a phone string by removing whitespace
 * after its first space-delimited prefix. Every constructor attaches the watcher from
 * getTextWatcher, whose callbacks are all empty, so typed text is left exactly as entered.
 */
package com.mitera.kassa.lite.app.view.edittext

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText

class PhoneNumberEditText : EditText {

    constructor(context: Context?) : super(context) {
        addCardTextWatcher()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        addCardTextWatcher()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        addCardTextWatcher()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        addCardTextWatcher()
    }

    private fun addCardTextWatcher() {
        this.addTextChangedListener(getTextWatcher())
    }

    companion object {
        @JvmStatic
        fun getTextWatcher(): TextWatcher {
            return object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(text: Editable) {

                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }
            }
        }

        // Keeps everything up to the first space and strips whitespace from the rest
        @JvmStatic
        fun toPhoneStyle(src: String): String {
            // indexOf returns -1 when there is no space, so the prefix is empty and all whitespace
            // is stripped; otherwise the prefix keeps the space itself. Example: "+1 234 56 78"
            // gives prefix "+1 " and rest "2345678", producing "+1 2345678".
            val prefix = src.substring(0, src.indexOf(' ') + 1)
            val value = src.substring(prefix.length).replace("\\s".toRegex(), "")
            return "$prefix$value"
        }
    }

}
