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

/** The dashboard catalogue's cells: cover and title; a focused cell's item goes to [onSelect]. */
class CatalogAdapter(private val onSelect: (CatalogDataItem?) -> Unit) : RecyclerView.Adapter<CatalogAdapter.Holder>() {

    var data: Array<CatalogDataItem> = emptyArray()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.catalog_cover)
        val title: TextView = view.findViewById(R.id.catalog_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.dashboard_catalog_cell, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = data[position]
        holder.title.text = item.title
        Glide.with(holder.cover).load(item.coverUrl).into(holder.cover)
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) onSelect(data.getOrNull(holder.bindingAdapterPosition))
        }
    }

    override fun getItemCount() = data.size
}
