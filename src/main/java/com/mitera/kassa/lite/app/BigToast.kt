/*
 * Builds a standard toast, then enlarges its message by reaching into the toast's view and
 * resizing its first child.
 */
package com.mitera.kassa.lite.app

import android.annotation.SuppressLint
import android.content.Context
import android.widget.TextView
import android.widget.Toast
import android.view.ViewGroup

class BigToast {
    companion object {


        @SuppressLint("ShowToast")
        @JvmStatic
        fun makeText(context: Context, text: CharSequence, @Duration duration: Int): Toast {
            val toast = Toast.makeText(context, text, duration)
            // This relies on the toast view being a ViewGroup whose first child is a TextView, and
            // either cast throws otherwise.
            val textView = (toast.view as ViewGroup).getChildAt(0) as TextView
            textView.textSize = TEXT_SIZE
            return toast
        }

        @Retention(AnnotationRetention.RUNTIME)
        annotation class Duration
        private val TEXT_SIZE = 21F
    }
}
