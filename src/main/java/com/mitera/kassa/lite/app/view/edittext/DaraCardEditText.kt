/*
 * Adds a watcher to a text field that groups a typed card number into space-separated blocks of
 * four and trims it to 19 characters, plus a helper that formats a stored id through DaraCard.
 * Every constructor attaches its own watcher, which edits the Editable in place; each edit fires
 * afterTextChanged again until the text stops changing.
 */
package com.mitera.kassa.lite.app.view.edittext

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import com.mitera.kassa.lite.api.DaraCard

class DaraCardEditText : EditText {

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
        private val SPACE = ' '

        @JvmStatic
        fun getTextWatcher(): TextWatcher {
            return object : TextWatcher {
                // Splits the card number into blocks of four digits separated by spaces, 19 characters max
                override fun afterTextChanged(text: Editable) {
                    // A length that is a multiple of five and ends in a space means the user
                    // backspaced onto a separator, e.g. "1234 5" to "1234 ", so the dangling space
                    // is removed, leaving "1234".
                    if (text.isNotEmpty() && text.length.rem((5)) == 0) {
                        val action = text.get(text.length - 1)
                        if (action == SPACE) {
                            text.delete(text.length - 1, text.length)
                        }
                    }

                    // A digit typed at a block boundary gets a space put before it: "12345"
                    // becomes "1234 5". No space is added once the text already has four blocks.
                    if (text.isNotEmpty() && text.length.rem((5)) == 0 && text[text.length - 1].isDigit()) {
                        val cardBlocks: Array<String> = TextUtils.split(text.toString(), SPACE.toString())
                        if (cardBlocks.size <= 3) {
                            text.insert(text.length - 1, SPACE.toString())
                        }
                    }

                    // Caps the text at 16 digits plus 3 spaces; at exactly 19 characters the
                    // delete range is empty.
                    if (text.length >= 19) {
                        text.delete(19, text.length)
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }
            }
        }

        /**
         * Stored ids are formatted by DaraCard.getPrettyId, not by the typing watcher.
         */
        @JvmStatic
        fun toCardStyle(src: String): String {
            val value = DaraCard()
            value.id = src
            return value.getPrettyId()
        }
    }

}
