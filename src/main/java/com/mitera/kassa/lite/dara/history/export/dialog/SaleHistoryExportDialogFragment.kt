/*
 * Shows a multi-choice dialog of export options, preselects the indexes saved from the last use,
 * and on the positive button stores the new selection and hands the matching states to the
 * callback given to newInstance. The selection lives in preferences as index numbers joined by a
 * colon, so readSelected and saveSelected must keep that format in step. The negative button only
 * dismisses, and neither saves nor calls back.
 */
package com.mitera.kassa.lite.dara.history.export.dialog

import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog

import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.dara.history.chronicler.ChronicleObject
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer

import kotlin.jvm.JvmStatic

class SaleHistoryExportDialogFragment : DialogFragment() {

	companion object {
		private val STORAGE_KEY_LAST_SELECTED_OPTIONS = "export_dialog_last_selected_options"
		private val SAVED_SELECTED_OPTIONS_SEPARATOR = ":"

		/** Nimmt Callback entgegen über welche nach verschlossen des Dialogs der Status mitgeteilt wird */
		@JvmStatic
		public fun newInstance(callback: (Array<ChronicleObject.State>) -> Unit) : SaleHistoryExportDialogFragment {
			val instance = SaleHistoryExportDialogFragment()
			instance.callback = callback
			return instance
		}
	}

	/**
	 * Set only by newInstance; when null, the positive button still saves but reports nothing.
	 */
	private var callback: ((Array<ChronicleObject.State>) -> Unit)? = null

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// Ab API 23 wird der Context des Fragments verwendet, darunter die
		// Activity. Fehlt die Activity, wird der Original Dialog verwendet.
		val context = when(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			true -> getContext()
			// With no activity, the base DialogFragment dialog is returned in place of the option
			// list.
			false -> activity ?: return super.onCreateDialog(savedInstanceState)
		}

		val options = context.resources.getStringArray(R.array.sale_history_export_dialog_option_list)
		val countOptions = options.size
		// Drops stored indexes outside the option list, e.g. with 4 options "1:7" leaves [1].
		val valuesSelected = readSelected(context).filter { it >= 0 && (countOptions - 1) >= it }.toMutableList()
		// The list can only outgrow the option count when the stored string repeats indexes.
		val valuesSelectedTruncated = when (valuesSelected.size > countOptions) {
			true -> valuesSelected.slice(0..countOptions).toMutableList()
			false -> valuesSelected
		}
		val selected = BooleanArray(countOptions, { false})
		for (option in valuesSelectedTruncated) selected[option] = true

		val builder = AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.sale_history_export_dialog_title))
				.setMultiChoiceItems(options, selected, { dialog, which, isChecked ->
					when(isChecked) {
						// Guards against adding an index twice, since the list is saved and mapped
						// as it stands.
						true -> if (!valuesSelectedTruncated.contains(which))
                                    valuesSelectedTruncated.add(which)
						false -> valuesSelectedTruncated.remove(which)
					}
				})

		// Schreibe Einstellungen in Konfigruation wenn 'Fertig' gedrückt
		// wurde. Die Position des Eintrags entspricht dem Status aus dem
		// Datenspeicher
		builder.setPositiveButton(context.getString(R.string.sale_history_export_dialog_done_button_label)) { _, _ ->
			saveSelected(context, valuesSelectedTruncated)
			// Saving comes first, so the stored selection matches what the callback received.
			callback?.invoke(getStatesToExport(valuesSelectedTruncated))
		}

		// Abbrechen des Menüs
		builder.setNegativeButton(context.getString(R.string.sale_history_export_dialog_cancel_button_label)) {
			_, _ -> this.dismiss()
		}

		return builder.create()
	}

	/** @param selectedItemIndexes Ausgewählte Indextes, 0 Eisntieg 'Success',
	 * 1 'Offen', 2 'Verbindungsfehler' und 3 'Serverfehler' */
	private fun getStatesToExport(selectedItemIndexes: List<Int>) : Array<ChronicleObject.State> {
		// A set removes repeated indexes; indexes other than 0 to 3 add nothing.
		val states = HashSet<ChronicleObject.State>()
		for (index in selectedItemIndexes) when (index) {
			0 -> states.add(ChronicleObject.State.SUCCESS)
			1 -> states.add(ChronicleObject.State.IN_PROGRESS)
			2 -> states.add(ChronicleObject.State.CONNECTION_ERROR)
			3 -> states.add(ChronicleObject.State.SERVER_ERROR)
		}

		return states.toTypedArray()
	}

	private fun saveSelected(c: Context, selectedItemIndexes: List<Int>) {
		// E.g. [0, 2] is stored as "0:2"; an empty selection stores "", which reads back as no
		// selection.
		PreferencesStorageExplorer.getInstance(c)
				.saveString(STORAGE_KEY_LAST_SELECTED_OPTIONS,
						selectedItemIndexes.joinToString(SAVED_SELECTED_OPTIONS_SEPARATOR))
	}

	private fun readSelected(c: Context) : List<Int> {
		val recentlySaved = PreferencesStorageExplorer.getInstance(c)
				.getString(STORAGE_KEY_LAST_SELECTED_OPTIONS, "")
		// An empty string would split to one blank entry and fail parsing, so it is skipped.
		if (recentlySaved.isNotEmpty()) try {
			// Any non-numeric part, e.g. "1:x", makes the whole stored value invalid, so it is
			// reset and nothing is preselected.
			return recentlySaved.split(SAVED_SELECTED_OPTIONS_SEPARATOR).map { Integer.parseInt(it) }
		} catch (e: NumberFormatException) {
			// Setze Konfiguration zurück
			PreferencesStorageExplorer.getInstance(c)
					.saveString(STORAGE_KEY_LAST_SELECTED_OPTIONS, "")
		}

		return emptyList()
	}
}
