/*
 * Builds an .xls workbook with Apache POI HSSF from a list of history entries and writes it to a
 * folder on external storage, reporting the outcome through the exporter callback. export first
 * checks that storage is writable, then builds the file name from today's date and the app
 * version, fills the workbook, and hands both to saveToDevice. The workbook has a bold header row
 * and then one row per entry; each cell's type follows its value's class, and its style combines a
 * fill colour for the entry's state with an alignment for its column. The workbook and the cache
 * of row styles are fields of the exporter, and all the helpers add to them.
 */
package com.mitera.kassa.lite.dara.history.export.exporter

import android.content.Context
import android.os.Environment
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.app.update.UpdateWatcher
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject.State
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject.Type
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.LinkedList
import java.util.Locale
import org.apache.poi.hssf.usermodel.HSSFCellStyle
import org.apache.poi.hssf.usermodel.HSSFFont
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.hssf.util.HSSFColor
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.Row
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Writes the history passed in as an .xls file; the result given to onSuccess locates the written
 * file.
 */
class ExcelExporter(context: Context, seller: Seller, historyToExport: LinkedList<ChronicleObject>)
    : HistoryExporter<ExcelExporter.ExcelExportResult>(context, seller, historyToExport) {

    @Throws(IOException::class)
    override fun export(context: Context, seller: Seller, history: LinkedList<ChronicleObject>, states: Array<State>, types: Array<Type>,
                        mCallback: HistoryExporter.Callback<in ExcelExportResult>) {
        // When storage is not writable, no workbook is built and the callback receives
        // CODE_EXTERNAL_STORAGE_NOT_WRITABLE.
        if (isExternalStorageWritable()) {
            // The file name and the workbook are both computed before saveToDevice runs, so an
            // exception while building the workbook leaves export without calling the callback.
            saveToDevice(mCallback, generateFileName(context), createWorkbook(seller, history, states, types))
        } else mCallback.onFailed(CODE_EXTERNAL_STORAGE_NOT_WRITABLE, IOException("External storage not writable"))
    }

    private fun createWorkbook(seller: Seller, history: LinkedList<ChronicleObject>, states: Array<State>, types: Array<Type>): HSSFWorkbook {
        // An empty history returns a workbook with no sheet, and that workbook is still saved.
        if (history.isEmpty()) return workbook
        val sheet = workbook.createSheet(SHEET_NAME)
        // Настройка ширины колонок:
        for ((i, value) in sizeMap.withIndex()) {
            // POI measures widths in 1/256 of a character, so 1280 is 5 characters and column 10's
            // 14848 is 58.
            sheet.setColumnWidth(i, value)
        }
        // Заполнение строк:
        fillHeaderRow(sheet.createRow(0), seller)
        // Row 0 holds the header, so the first entry goes to sheet row 1, and the same r is passed
        // to getExcelRowData.
        var r = 1
        for (obj in history) {
            val row = obj.getExcelRowData(colonsCount, r)
            var excelRow = sheet.createRow(r++)
            var k = 0
            for (colonValue in row) {
                // k is incremented as the cell is created, so the column just filled is k - 1 when
                // its style is looked up.
                val cell = excelRow.createCell(k++)
                // POI numeric cells hold doubles, so Int is widened. Float goes through its
                // decimal text so that 0.1f becomes 0.1 rather than 0.10000000149011612. A value
                // of any other type, null included, leaves the cell blank but still styled.
                if (colonValue is Int) cell.setCellValue(colonValue.toDouble())
                else if (colonValue is String) cell.setCellValue(colonValue)
                else if (colonValue is Boolean) cell.setCellValue(colonValue)
                else if (colonValue is Double) cell.setCellValue(colonValue)
                else if (colonValue is Float) cell.setCellValue(colonValue.toString().toDouble())
                // Each state and column gets its own style, created once, because the add*Style
                // helpers change the style in place and a shared one would carry one column's
                // alignment into the others; a style per cell would pass the workbook's limit.
                cell.cellStyle = rowStyles.getOrPut(obj.state to k - 1) { getCellStyleByColonIndex(k - 1, getBaseSaleRowStyle(obj)) }
            }
        }
        return workbook
    }

    /**
     * A new array is built on each read. Its size comes from colonsCount, so every index set here
     * must stay below that count.
     */
    private val sizeMap:IntArray
        get() {
            val map = IntArray(colonsCount)
            map[0] = 1280
            map[1] = 3072
            map[2] = 3072
            map[3] = 5120
            map[4] = 2560
            map[5] = 3072
            map[6] = 1536
            map[7] = 2560
            map[8] = 3072
            map[9] = 4608
            map[10] = 14848
            return map
        }

    /**
     * Columns 4, 7, 9 and 10 keep the base style as given. The others change that same object in
     * place and return it.
     */
    private fun getCellStyleByColonIndex(index: Int, style: HSSFCellStyle): HSSFCellStyle {
        var style = style
        when (index) {
            0 -> style = addIndexStyle(style)
            1 -> style = addSellerIdStyle(style)
            2 -> style = addBuyerLoginStyle(style)
            3 -> style = addItemIdStyle(style)
            5 -> style = addCurrencyTagStyle(style)
            6 -> style = addDiscountPercentStyle(style)
            8 -> style = addDateStyle(style)
        }
        return style
    }

    private fun fillHeaderRow(row: Row, appSeller: Seller) {
        // The plain header cells share this one style object. Each add*Style call below changes
        // its own copy of it in place and returns it.
        var style = workbook.createCellStyle()
        // The header gets a thin bottom border and a bold font, which every copy below inherits.
        style = addHeaderItemStyle(style)
        // Each aligned header cell gets its own clone, so centring one column does not change the
        // style shared by the plain header cells.
        fun copy() = workbook.createCellStyle().apply { cloneStyleFrom(style) }

        var index = 0
        var currentCell = row.createCell(index++)
        currentCell.setCellValue(App.getRes().getString(R.string.excel_export_sheet_colon_header_index))
        currentCell.cellStyle = addIndexStyle(copy())
        currentCell = row.createCell(index++)
        currentCell.setCellValue(App.getRes().getString(R.string.excel_export_sheet_colon_header_type))
        currentCell.cellStyle = style
        currentCell = row.createCell(index++)
        currentCell.setCellValue(App.getRes().getString(R.string.excel_export_sheet_colon_header_seller_id))
        currentCell.cellStyle = addSellerIdStyle(copy())
        currentCell = row.createCell(index++)
        currentCell.setCellValue(App.getRes().getString(R.string.excel_export_sheet_colon_header_buyer))
        currentCell.cellStyle = addBuyerLoginStyle(copy())
        currentCell = row.createCell(index++)
        currentCell.setCellValue(App.getRes().getString(R.string.excel_export_sheet_colon_header_item_id))
        currentCell.cellStyle = addItemIdStyle(copy())
        currentCell = row.createCell(index++)
        currentCell.setCellValue(App.getRes().getString(R.string.excel_export_sheet_colon_header_price))
        currentCell.cellStyle = style
        currentCell = row.createCell(index++)
        currentCell.setCellValue(App.getRes().getString(R.string.excel_export_sheet_colon_header_currency_tag))
        currentCell.cellStyle = addCurrencyTagStyle(copy())
        currentCell = row.createCell(index++)
        currentCell.setCellValue(App.getRes().getString(R.string.excel_export_sheet_colon_header_discount))
        currentCell.cellStyle = addDiscountPercentStyle(copy())
        currentCell = row.createCell(index++)
        // The discount-amount header names the seller's currency tag when a currency is set, and
        // uses a generic wording otherwise.
        currentCell.setCellValue(if (!appSeller.currency.isNull()) App.getRes().getString(R.string.excel_export_sheet_colon_header_discount_currency_tag,
                appSeller.currency.tag) else App.getRes().getString(R.string.excel_export_sheet_colon_header_discount_currency))
        currentCell.cellStyle = style
        currentCell = row.createCell(index++)
        currentCell.setCellValue(App.getRes().getString(R.string.excel_export_sheet_colon_header_date))
        currentCell.cellStyle = addDateStyle(copy())
        currentCell = row.createCell(index++)
        currentCell.setCellValue(App.getRes().getString(R.string.excel_export_sheet_colon_header_status))
        currentCell.cellStyle = style
    }

    /**
     * Each read of this and the three getters below creates a new style in the workbook. This is
     * why rows reach them only through the rowStyles cache.
     */
    private val inProgressCellStyle:HSSFCellStyle
        get() {
            val style = workbook.createCellStyle()
            style.fillPattern = CellStyle.SOLID_FOREGROUND
            style.fillForegroundColor = HSSFColor.LIGHT_TURQUOISE.index
            return style
        }

    private val successCellStyle:HSSFCellStyle
        get() {
            val style = workbook.createCellStyle()
            style.fillPattern = CellStyle.SOLID_FOREGROUND
            style.fillForegroundColor = HSSFColor.LIGHT_GREEN.index
            return style
        }

    private val serverErrorCellStyle:HSSFCellStyle
        get() {
            val style = workbook.createCellStyle()
            style.fillPattern = CellStyle.SOLID_FOREGROUND
            style.fillForegroundColor = HSSFColor.CORAL.index
            return style
        }

    private val connectionErrorCellStyle:HSSFCellStyle
        get() {
            val style = workbook.createCellStyle()
            style.fillPattern = CellStyle.SOLID_FOREGROUND
            style.fillForegroundColor = HSSFColor.TAN.index
            return style
        }

    /**
     * Any state other than the four listed gets an unfilled new style.
     */
    private fun getBaseSaleRowStyle(chronicleObject: ChronicleObject):HSSFCellStyle {
        return when (chronicleObject.state) {
            State.IN_PROGRESS -> inProgressCellStyle
            State.SUCCESS -> successCellStyle
            State.CONNECTION_ERROR -> connectionErrorCellStyle
            State.SERVER_ERROR -> serverErrorCellStyle
            else -> workbook.createCellStyle()
        }
    }

    /**
     * Each call creates a new bold font in the workbook.
     */
    private fun addHeaderItemStyle(baseStyle:HSSFCellStyle):HSSFCellStyle {
        baseStyle.borderBottom = CellStyle.BORDER_THIN
        val font = workbook.createFont()
        font.boldweight = HSSFFont.BOLDWEIGHT_BOLD
        baseStyle.setFont(font)
        return baseStyle
    }

    private fun addSellerIdStyle(baseStyle: HSSFCellStyle):HSSFCellStyle {
        baseStyle.alignment = CellStyle.ALIGN_CENTER
        return baseStyle
    }

    private fun addBuyerLoginStyle(baseStyle: HSSFCellStyle):HSSFCellStyle {
        baseStyle.alignment = CellStyle.ALIGN_CENTER
        return baseStyle
    }

    private fun addDateStyle(baseStyle: HSSFCellStyle):HSSFCellStyle {
        baseStyle.alignment = CellStyle.ALIGN_CENTER
        return baseStyle
    }

    private fun addIndexStyle(baseStyle: HSSFCellStyle):HSSFCellStyle {
        baseStyle.alignment = CellStyle.ALIGN_RIGHT
        return baseStyle
    }

    private fun addItemIdStyle(baseStyle: HSSFCellStyle):HSSFCellStyle {
        baseStyle.alignment = CellStyle.ALIGN_CENTER
        return baseStyle
    }

    private fun addDiscountPercentStyle(baseStyle: HSSFCellStyle):HSSFCellStyle {
        baseStyle.alignment = CellStyle.ALIGN_CENTER
        return baseStyle
    }

    private fun addCurrencyTagStyle(baseStyle: HSSFCellStyle):HSSFCellStyle {
        baseStyle.alignment = CellStyle.ALIGN_CENTER
        return baseStyle
    }

    private fun generateFileName(context: Context):String {
        // The pattern is purely numeric, giving day, month and year separated by dots, so the file
        // name does not depend on the device language.
        val formatter = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
        val currentDate = formatter.format(System.currentTimeMillis())
        val updateWatcher = UpdateWatcher.getInstance()
        // The string resource receives the date, version name, version code and extension as
        // format arguments, in that order.
        return App.getRes().getString(R.string.excel_export_destination_file_name,
                currentDate, updateWatcher.getCurrentVersionName(context), updateWatcher.getCurrentVersionCode(context), FILE_EXTENSION)
    }

    @Throws(IOException::class)
    private fun saveToDevice(mCallback: HistoryExporter.Callback<in ExcelExportResult>, fileName: String, workbook: HSSFWorkbook) {
        var out:FileOutputStream? = null
        try {
            val sdCard = Environment.getExternalStorageDirectory()
            val docsFolder = "${sdCard.absolutePath}/$DIR_NAME/"

            // The result of mkdirs is not checked. If the folder cannot be made, opening the
            // stream below throws, and that is reported as a write error.
            File(docsFolder).mkdirs()

            val file = File(docsFolder, fileName)
            if (!file.exists()) file.createNewFile()

            // Opening the stream truncates an existing file, so a second export on the same day
            // with the same app version replaces the earlier one.
            out = FileOutputStream(file)
            workbook.write(out)
            mCallback.onSuccess(ExcelExportResult(docsFolder, "/$DIR_NAME/", fileName))
        } catch (e: IOException) {
            LOGGER.warn("Excel export failed:" + e.localizedMessage, e)
            mCallback.onFailed(CODE_ERROR_WRITING, e)
        } catch (e: java.lang.Exception) {
            LOGGER.debug("Excel export failed: " + e.localizedMessage, e)
            mCallback.onFailed(CODE_EXCEPTION, e)
        } finally {
            out?.close()
        }
    }

    /**
     * Must equal both the length of sizeMap and the number of values getExcelRowData is asked for,
     * which is 11 columns.
     */
    private val colonsCount:Int
        get() = 11

    /**
     * There is one workbook per exporter. createWorkbook adds its sheet to this instance and
     * returns it.
     */
    private val workbook = HSSFWorkbook()

    /**
     * Row cell styles by entry state and column, each created on first use.
     */
    private val rowStyles = HashMap<Pair<State, Int>, HSSFCellStyle>()

    companion object {

        private val LOGGER: Logger = LoggerFactory.getLogger(ExcelExporter::class.java)

        // These constants are the codes passed to Callback.onFailed by export and saveToDevice.
        const val CODE_EXTERNAL_STORAGE_NOT_WRITABLE = 1

        const val CODE_ERROR_WRITING = 2

        const val CODE_EXCEPTION = 3

        // Resolved once, from App.getRes(), when the class is loaded.
        val SHEET_NAME:String = App.getRes().getString(R.string.excel_export_destination_sheet_name)

        // This name is used both as a folder under the external storage root and as the relative
        // path in the result.
        private val DIR_NAME = App.getRes().getString(R.string.excel_export_destination_directory_name)

        private const val FILE_EXTENSION = "xls"
    }

    /**
     * fullPath is the absolute folder with a trailing slash, path is the same folder relative to
     * storage as "/name/", and filename is the bare file name.
     */
    class ExcelExportResult (val fullPath:String, val path: String, val filename: String) {

        val file:File
            get() {
                // Trimming the slashes prevents a doubled separator: a fullPath of "/root/dir/"
                // with filename "a.xls" gives "/root/dir/a.xls".
                val filePath = fullPath.trimEnd('/') + "/" + filename.trim('/')
                return File(filePath)
            }
    }
}
