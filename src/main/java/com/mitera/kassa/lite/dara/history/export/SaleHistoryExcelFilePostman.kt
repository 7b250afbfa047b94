/*
 * Takes an already exported spreadsheet file and hands it to other apps through a system chooser.
 * It can use either a general share or an email addressed to the support mailbox. Both paths build
 * a content URI through FileProvider, grant read access to it, and add a subject and body stamped
 * with the current date. The file's existence is checked once at construction. Launch failures are
 * logged and not reported to the caller.
 */
package com.mitera.kassa.lite.dara.history.export

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.dara.history.export.exporter.ExcelExporter

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import org.slf4j.LoggerFactory

/**
 * Allows sending exported file
 */
class SaleHistoryExcelFilePostman(val context: Context, excelExportResult: ExcelExporter.ExcelExportResult) {

    private val fileToShare: File

    /**
     * Fails fast at construction; the file is not rechecked later, so it may be gone by the time a
     * send method runs.
     */
    init {
        if ( !excelExportResult.file.exists() ){
            throw IllegalArgumentException("ExcelExportResult must contain existing file!")
        }
        fileToShare = excelExportResult.file
    }

    private fun generateSubject(): String {
        // Date-only stamp for the subject, formatted in the device locale.
        var date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(System.currentTimeMillis())
        return App.getRes().getString(R.string.email_export_destination_subject, date)
    }

    private fun generateBody(): String {
        // The body adds hours and minutes to the date.
        var date = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(System.currentTimeMillis())
        return App.getRes().getString(R.string.email_export_destination_body, date)
    }

    fun send() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        // The authority must match a provider declared for this package; getUriForFile throws for
        // files outside its configured paths, outside startIntent's catch.
        shareIntent.setDataAndType(
                FileProvider.getUriForFile(
                        context,
                        context.applicationContext.packageName + ".provider",
                        fileToShare
                ),
                "application/vnd.ms-excel"
        )
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, generateSubject())
        shareIntent.putExtra(Intent.EXTRA_TEXT, generateBody())
        // Reuses the content URI just set as data, so this must come after setDataAndType.
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareIntent.data)


        startIntent(shareIntent)
    }


    fun sendEmailToDara() {
        val shareIntent = Intent(Intent.ACTION_SENDTO)
        shareIntent.setDataAndType(
                FileProvider.getUriForFile(
                        context,
                        context.applicationContext.packageName + ".provider",
                        fileToShare
                ),
                "application/vnd.ms-excel"
        )
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, generateSubject())
        shareIntent.putExtra(Intent.EXTRA_TEXT, generateBody())
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareIntent.data)
        // ACTION_SENDTO does not move EXTRA_STREAM into ClipData, so the read grant covers it only here.
        shareIntent.clipData = ClipData.newRawUri(null, shareIntent.data)
        // Replaces the data with the mailto address only after the file URI has been copied into
        // the extras and clip data; doing this earlier would attach the mailto URI instead of the
        // file.
        shareIntent.data = Uri.parse("mailto:" + context.getString(R.string.mitera_support_mail))

        startIntent(shareIntent)
    }

    /**
     * Any Throwable, for example when no activity can handle the intent, is logged and swallowed.
     */
    private fun startIntent(shareIntent: Intent) {
        try {
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.email_export_destination_caption)))
        } catch (e: Throwable) {
            SaleHistoryExcelFilePostman.LOGGER.error("Send failed", e)
        }
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(SaleHistoryExcelFilePostman::class.java)
    }

}
