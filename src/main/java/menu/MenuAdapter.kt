/*
 * Builds each menu row as a padded text view in code, marks the current choice by selection and
 * opacity, and diffs rows by title.
 */
package menu

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/** A popup menu's rows, one text each; a click on a row hands its item to [onSelected]. */
class MenuAdapter(private val onSelected: (Item) -> Unit) : ListAdapter<MenuAdapter.Item, MenuAdapter.Holder>(Diff) {

    /** A row: its text, whether it is the current choice, and what it stands for. */
    data class Item(val title: String, val selected: Boolean, val data: Any?)

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val density = parent.resources.displayMetrics.density
        val text = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // 16 dp sideways and 8 dp up and down, in pixels: at density 2, 32 and 16 px.
            setPadding((16 * density).toInt(), (8 * density).toInt(), (16 * density).toInt(), (8 * density).toInt())
            isFocusable = true
            isClickable = true
        }
        return Holder(text)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        holder.text.text = item.title
        holder.text.isSelected = item.selected
        // The current choice is opaque, the others at 70%.
        holder.text.alpha = if (item.selected) 1f else 0.7f
        // Set on each bind, so a recycled view hands on the item it shows now.
        holder.text.setOnClickListener { onSelected(item) }
    }

    private object Diff : DiffUtil.ItemCallback<Item>() {
        /**
         * Rows match by title, so a change of selected or data redraws the same row.
         */
        override fun areItemsTheSame(oldItem: Item, newItem: Item) = oldItem.title == newItem.title
        override fun areContentsTheSame(oldItem: Item, newItem: Item) = oldItem == newItem
    }
}
