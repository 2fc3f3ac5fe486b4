package catchuproot

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import catchup.CatchUp.CatchUpType

/**
 * The catch-up root panel: section headers and, under each, its catalogue rows. A header's data is
 * its section ([CatchUpType] ordinal), a row's is `row shl 8 or section`. [onItemSelected] gets the
 * row chosen, with true when focus chose it, false for a tap.
 */
class CatchUpRootAdapter(
    val items: List<Item>,
    val onItemSelected: (row: Int, byFocus: Boolean) -> Unit
) : RecyclerView.Adapter<CatchUpRootAdapter.Holder>() {

    class Item(val isHeader: Boolean, val data: Long, val title: String)

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private var selectedType: CatchUpType? = null
    private var selectedRow = -1

    fun setSelectedType(type: CatchUpType?) {
        selectedType = type
        notifyDataSetChanged()
    }

    fun setSelectedRow(row: Int) {
        selectedRow = row
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int) = if (items[position].isHeader) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val density = parent.resources.displayMetrics.density
        return Holder(TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val pad = (16 * density).toInt()
            setPadding(pad, pad / 2, pad, pad / 2)
            textSize = if (viewType == 1) 18f else 15f
            isFocusable = true
            maxLines = 1
        })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.text.text = item.title
        val selected = if (item.isHeader) {
            selectedType?.ordinal?.toLong() == item.data
        } else {
            (item.data shr 8).toInt() == selectedRow
        }
        holder.text.isSelected = selected
        holder.text.alpha = if (selected) 1f else 0.6f
        holder.text.setOnClickListener {
            if (!item.isHeader) onItemSelected((item.data shr 8).toInt(), false)
        }
    }

    override fun getItemCount() = items.size
}
