/*
 * Provides an SMS code field for a four-digit code shown as two pairs joined by a dash, capped at
 * five characters and using a phone keypad. The watcher inserts or removes the dash as the user
 * types, and once four non-dash characters are present it fires the Done editor action so the
 * field's editor-action listener can act on the code.
 */
package com.mitera.kassa.lite.app.view.edittext

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText

class SmsCodeEditText : EditText {

    companion object {
        private val SMS_CODE_DIVINER = '-'
        private val SMS_LENGTH = 4
    }

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable) {
                if (text.length > 5) { //limit maxlength
                    text.delete(5, text.length)
                }

                // Three characters ending in a dash mean the user deleted back to the separator,
                // so "12-3" backspaced to "12-" becomes "12".
                if (text.isNotEmpty() && text.length == 3) {
                    val action = text[text.length - 1]
                    if (action == SMS_CODE_DIVINER) {
                        text.delete(text.length - 1, text.length)
                    }
                }

                // A third digit gets the dash placed before it: "123" becomes "12-3"; that edit
                // re-enters this watcher, where length 4 matches none of the branches.
                if (text.isNotEmpty() && text.length == 3 && text[text.length - 1].isDigit()) {
                    val cardBlocks: Array<String> = TextUtils.split(text.toString(), SMS_CODE_DIVINER.toString())
                    if (cardBlocks.size <= 2) {
                        text.insert(text.length - 1, SMS_CODE_DIVINER.toString())
                    }
                }
            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                if (text.replace(SMS_CODE_DIVINER.toString().toRegex(), "").length == SMS_LENGTH) {
                    onEditorAction(EditorInfo.IME_ACTION_DONE)
                }
            }

        })
        this.setMaxLength(5)
        this.inputType = InputType.TYPE_CLASS_PHONE
    }

    /**
     * Replaces the whole filter array, so any input filters set from XML attributes are dropped.
     */
    private fun setMaxLength(maxLength: Int) {
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
    }
}
