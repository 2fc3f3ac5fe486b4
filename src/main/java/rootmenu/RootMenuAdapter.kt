package rootmenu

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import content.CatalogSource

/** The dashboard's root menu: the catalogues, by name. No file tells what choosing one does, so it only shows them. */
class RootMenuAdapter : RecyclerView.Adapter<RootMenuAdapter.Holder>() {
    private val items = CatalogSource.values()

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        isFocusable = true
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = items[position].name
    }

    override fun getItemCount() = items.size
}
