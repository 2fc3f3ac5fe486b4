package leftroot

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * One row of the left root's menu. [id] packs a type code in its low byte and a reference above
 * it (LeftRootView.applyDataItem); [value] is what the row carries beside (a checkbox's new state,
 * a real id); [layout] is the row's layout; [selected] marks the row chosen or opened.
 */
class DataItem(val id: Long, val text: String, val layout: Int, val value: Any? = null, val selected: Boolean = false)

/** The left root's menu rows; a row's click reaches the listener with whether it was the chosen one. */
class PlaylistAdapter(private val listener: Listener) : RecyclerView.Adapter<PlaylistAdapter.Holder>() {
    interface Listener {
        fun onItemAction(dataItem: DataItem, selected: Boolean): Boolean
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    var items: List<DataItem> = emptyList()
        private set

    fun itemAt(position: Int) = items.getOrNull(position)

    /** The chosen row, where focus goes when the menu opens; -1 when none is. */
    fun focusPosition() = items.indexOfFirst { it.selected && it.id shr 8 != 0L }

    /** Shows [list]; [animate] moves, adds and removes rows by their ids instead of redrawing all. */
    fun submit(list: List<DataItem>, animate: Boolean) {
        val old = items
        items = list
        if (!animate) return notifyDataSetChanged()
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = list.size
            override fun areItemsTheSame(o: Int, n: Int) = old[o].id == list[n].id
            override fun areContentsTheSame(o: Int, n: Int) = old[o].text == list[n].text && old[o].selected == list[n].selected
        }).dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].layout

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        (holder.itemView as TextView).text = item.text
        holder.itemView.isActivated = item.selected
        holder.itemView.setOnClickListener { v ->
            itemAt(holder.bindingAdapterPosition)?.let { listener.onItemAction(it, it.selected) }
        }
    }
}
