/*
 * Builds a cancelable alert dialog with the given title and message and an OK button that only
 * dismisses it; the Dialog is returned created but not shown.
 */
package com.mitera.kassa.lite.app.view

import android.app.Dialog
import android.content.Context
import android.support.v7.app.AlertDialog

object TextDialog {
    fun getDialog(context: Context, title: String, contentText: String): Dialog {
        return AlertDialog.Builder(context)
                .setMessage(contentText)
                .setTitle(title)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, { dialog, _ -> dialog.dismiss() })
                .create()
    }
}
