/*
 * Builds an alert dialog whose items come from a string array, and maps the tapped index to an
 * ActionType for the callback passed to newInstance. The first two items are enabled from stored
 * boolean preferences, and every later item is always enabled. Once the dialog is shown, its list
 * adapter is wrapped in ActionListAdapter so disabled rows are dimmed. The callback lives only in
 * a field and is not saved in the arguments.
 */
package com.mitera.kassa.lite.dara.main.dialog.action

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.storage.PreferencesStorageExplorer

class DaraActionDialogFragment : DialogFragment() {

	enum class ActionType {
		PAYMENT,
		CASH_WITHDRAWAL,
		QR_CASH_WITHDRAWAL,
	}

	companion object {
		private const val ITEM_HEIGHT_DIP = 84f
		/**
		 * Shared by every instance and set on first access, so it keeps the display metrics of the
		 * first fragment that reads it. For example, 84 dip at density 2 gives 168 px.
		 */
		private var pxItemSize = -1

		@JvmStatic
		fun newInstance(callback: ((ActionType) -> Unit)): DaraActionDialogFragment {
			return DaraActionDialogFragment().apply {
				this.lCallback = callback
			}
		}
	}


	private var lCallback : ((ActionType) -> Unit)? = null


	val itemSizePx: Int get() {
		if (pxItemSize <= 0) {
			pxItemSize = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				ITEM_HEIGHT_DIP,
				resources.displayMetrics).toInt()
		}
		return pxItemSize
	}


	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// Uses the fragment context on API 23 and later, and the activity before that. Without an
		// activity it falls back to the default dialog.
		val context : Context? =
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				context
			} else {
				activity
					?: return super.onCreateDialog(savedInstanceState)
			}

		val options = context!!.resources.getStringArray(R.array.action_type_dialog_option_list)
		// Indexes 0 and 1 must be the payment and cash withdrawal entries, so the array needs at
		// least two options.
		val isEnableList = Array(options.size){true}.apply {
			set(0, isDaraCardPaymentEnabled(context))
			set(1, isCashWithdrawalEnable(context))
		}

		return AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertBigListDialogTheme))
			.setItems(options) { _, which ->
				lCallback?.invoke(when(which) {
					0 -> ActionType.PAYMENT
					1 -> ActionType.CASH_WITHDRAWAL
					2 -> ActionType.QR_CASH_WITHDRAWAL
					else -> throw IllegalArgumentException("Unknown action type index - $which")
				})
			}
			.create().apply {
				// The swap happens on show because the list view already holds the adapter built
				// by setItems, which the wrapper reuses.
				setOnShowListener {
					with (listView) {
						adapter = ActionListAdapter(context, adapter, options, isEnableList)
					}
				}
			}
	}

	private fun isDaraCardPaymentEnabled(context: Context): Boolean {
		// A missing key reads as false, which leaves the item disabled.
		return PreferencesStorageExplorer.getInstance(context).getBoolean("card_payments_enabled", false)
	}

	private fun isCashWithdrawalEnable(context: Context): Boolean {
		return PreferencesStorageExplorer.getInstance(context).getBoolean("cash_withdrawal_enabled", false)
	}
}
