/*
 * Wraps an existing ListAdapter and hands count, ids, view types and observer registration to it,
 * while drawing its own rows from the titles and isEnableList arrays, indexed by the same
 * position. Rows whose flag is false get a dimmed title with a hint line, and isEnabled reports
 * the same flag to the list. Both arrays must be at least as long as the wrapped adapter's count.
 */
package com.mitera.kassa.lite.dara.main.dialog.action

import android.content.Context
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.TextView
import com.mitera.kassa.lite.R

class ActionListAdapter(
	private val context: Context,
	private val originalAdapter: ListAdapter,
	private val titles: Array<String>,
	private val isEnableList: Array<Boolean>) : ListAdapter {

	private val hintText = context.getString(R.string.action_dialog_disabled_item_hint)
	/**
	 * A single field that each getView call overwrites; it only ever holds the holder of the row
	 * being bound right now.
	 */
	private lateinit var viewHolder: ItemViewHolder

	override fun isEmpty(): Boolean {
		return originalAdapter.isEmpty
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		val itemView: View
		if (convertView != null) {
			// A reused row must carry the ItemViewHolder stored in its tag when it was inflated
			// below.
			viewHolder = convertView.tag as ItemViewHolder
			itemView = convertView
			// A reused row takes this position's enabled state.
			itemView.isEnabled = isEnableList[position]
		} else {
			val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			itemView = inflater.inflate(R.layout.list_item_title_and_description, null)
			viewHolder = ItemViewHolder(itemView, isEnableList[position])

			itemView.tag = viewHolder
		}

		// With flags [true, false], row 0 shows its title at full opacity and row 1 shows its
		// title at 0.4 alpha with the hint below.
		if (isEnableList[position]) {
			viewHolder.bind(titles[position])
		} else {
			viewHolder.bind(titles[position], hintText)
		}

		return itemView
	}

	override fun registerDataSetObserver(observer: DataSetObserver?) {
		originalAdapter.registerDataSetObserver(observer)
	}

	override fun getItemViewType(position: Int): Int {
		return originalAdapter.getItemViewType(position)
	}

	override fun getItem(position: Int): Any {
		// Throws if the wrapped adapter returns null for this position.
		return originalAdapter.getItem(position)!!
	}

	override fun getViewTypeCount(): Int {
		return originalAdapter.viewTypeCount
	}

	/**
	 * Answers from the local flags rather than the wrapped adapter, so the list treats a dimmed
	 * row as not clickable.
	 */
	override fun isEnabled(position: Int): Boolean {
		return isEnableList[position]
	}

	override fun getItemId(position: Int): Long {
		return originalAdapter.getItemId(position)
	}

	override fun hasStableIds(): Boolean {
		return originalAdapter.hasStableIds()
	}

	override fun areAllItemsEnabled(): Boolean {
		return originalAdapter.areAllItemsEnabled()
	}

	override fun unregisterDataSetObserver(observer: DataSetObserver?) {
		originalAdapter.unregisterDataSetObserver(observer)
	}

	override fun getCount(): Int {
		return originalAdapter.count
	}

	/**
	 * The enabled flag is applied to the row view when the holder is created, and again by getView
	 * whenever the row is reused.
	 */
	class ItemViewHolder(itemView: View, enabled : Boolean) {
		private val titleView: TextView = itemView.findViewById<TextView>(R.id.titleTextView)
		private val descriptionView: TextView = itemView.findViewById<TextView>(R.id.descriptionTextView)

		init {
			itemView.isEnabled = enabled
		}

		fun bind(title: String) {
			// Both bind overloads set visibility and alpha, so a reused row never keeps the state
			// of the row it last showed.
			descriptionView.visibility = View.GONE
			titleView.text = title
			titleView.alpha = 1f
		}

		fun bind(title: String, desc: String) {
			titleView.alpha = 0.4f
			titleView.text = title
			// An empty hint hides the description line instead of leaving a blank gap.
			if (desc.isEmpty()) {
				descriptionView.visibility = View.GONE
			} else {
				descriptionView.visibility = View.VISIBLE
				descriptionView.text = desc
			}
		}
	}
}
