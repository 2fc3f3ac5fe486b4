package catalog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import tv.zaltato.android.R
import tv.zaltato.android.ui.catchUp2.classes.CatalogDataItem

/**
 * The catalogue's cells (the dashboard's catalogue and the catch-up rows): cover and title. A tapped
 * cell's item goes to [onItemClick]; a cell gaining or losing focus goes to [onItemFocus].
 * [cellType] is the row's kind of cell.
 */
class CatalogAdapter(
    private val cellType: Int,
    private val onItemClick: (CatalogDataItem) -> Unit,
    private val onItemFocus: (focusedView: View, cell: CatalogCell, selected: Boolean) -> Boolean
) : RecyclerView.Adapter<CatalogAdapter.Holder>() {

    /** The dashboard's form: a focused cell's item goes to [onSelect]. */
    constructor(onSelect: (CatalogDataItem?) -> Unit) : this(0, {}, { _, cell, selected ->
        if (selected) onSelect(cell.item)
        false
    })

    var data: Array<CatalogDataItem> = emptyArray()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.catalog_cover)
        val title: TextView = view.findViewById(R.id.catalog_title)
    }

    override fun getItemViewType(position: Int) = cellType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.dashboard_catalog_cell, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = data[position]
        holder.title.text = item.title
        Glide.with(holder.cover).load(item.coverUrl).into(holder.cover)
        holder.itemView.setOnClickListener {
            data.getOrNull(holder.bindingAdapterPosition)?.let(onItemClick)
        }
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            val at = holder.bindingAdapterPosition
            data.getOrNull(at)?.let { onItemFocus(view, CatalogCell(at, it), hasFocus) }
        }
    }

    override fun getItemCount() = data.size
}
