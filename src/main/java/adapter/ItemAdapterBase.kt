package adapter

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical list whose rows a subclass makes: it gives the items ([getData]), their view types
 * and holders, and how two versions of an item differ; [refresh] rereads the items.
 */
abstract class ItemAdapterBase(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val recycler = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        clipToPadding = false
    }

    var recyclerPaddingBottom: Int
        get() = recycler.paddingBottom
        set(value) = recycler.setPadding(recycler.paddingLeft, recycler.paddingTop, recycler.paddingRight, value)

    val dataAdapter = DataAdapter()

    /** The row [selectItem] marked selected, in place of the items' own marks; null keeps those. */
    var selectedPosition: Int? = null

    init {
        recycler.adapter = dataAdapter
        addView(recycler, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    inner class DataAdapter : RecyclerView.Adapter<ItemViewHolder<out ListItem>>() {
        var data: Array<out ListItem> = emptyArray()

        init {
            setHasStableIds(true)
        }

        override fun getItemCount() = data.size

        override fun getItemId(position: Int) = data[position].id

        override fun getItemViewType(position: Int) = this@ItemAdapterBase.getItemViewType(position)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = this@ItemAdapterBase.onCreateViewHolder(parent, viewType)

        @Suppress("UNCHECKED_CAST")
        override fun onBindViewHolder(holder: ItemViewHolder<out ListItem>, position: Int) {
            val item = data[position]
            holder.itemView.isSelected = selectedPosition?.let { it == position } ?: item.selected
            holder.itemView.isEnabled = item.enabled
            (holder as ItemViewHolder<ListItem>).bind(item)
        }

        override fun onBindViewHolder(holder: ItemViewHolder<out ListItem>, position: Int, payloads: MutableList<Any>) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
            } else {
                payloads.forEach { holder.partialBind(it as Bundle) }
            }
        }
    }

    abstract fun getItemViewType(position: Int): Int

    abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<out ListItem>

    abstract fun getData(): Array<out ListItem>

    /** Puts into [payload] what changed from [oldItem] to [newItem]; an empty payload rebinds the row. */
    open fun getChangePayload(oldItem: ListItem, newItem: ListItem, payload: Bundle) {}

    open fun areContentsTheSame(oldItem: ListItem, newItem: ListItem): Boolean = false

    /** Rereads the items; [animate] moves and updates only the rows that changed. */
    fun refresh(animate: Boolean) {
        val old = dataAdapter.data
        val new = getData()
        dataAdapter.data = new
        if (!animate) {
            dataAdapter.notifyDataSetChanged()
            return
        }
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = new.size
            override fun areItemsTheSame(o: Int, n: Int) = old[o].id == new[n].id
            override fun areContentsTheSame(o: Int, n: Int) = this@ItemAdapterBase.areContentsTheSame(old[o], new[n])
            override fun getChangePayload(o: Int, n: Int): Any? =
                Bundle().also { getChangePayload(old[o], new[n], it) }.takeIf { !it.isEmpty }
        }).dispatchUpdatesTo(dataAdapter)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refresh(false)
    }

    companion object {
        /** Marks the row at [position] of [view] selected, and the others not. */
        fun selectItem(view: ItemAdapterBase, position: Int) {
            view.selectedPosition = position
            view.dataAdapter.notifyDataSetChanged()
        }
    }
}
