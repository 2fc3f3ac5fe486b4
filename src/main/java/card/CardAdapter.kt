package card

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The cards of a row: one [BaseCardLayout] of [clClass] per [CardItem] of [items] (the list is
 * shared with its owner, who adds and removes items and tells the row).
 */
class CardAdapter(
    private val reverse: Boolean,
    val items: List<CardItem>,
    private val clClass: Class<*>
) : RecyclerView.Adapter<CardAdapter.Holder>() {

    class Holder(val card: BaseCardLayout) : RecyclerView.ViewHolder(card)

    init {
        setHasStableIds(true)
    }

    override fun getItemCount() = items.size

    override fun getItemId(position: Int) = items[position].id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val card = clClass.getConstructor(Context::class.java).newInstance(parent.context) as BaseCardLayout
        card.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return Holder(card)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.card.bind(items[position], reverse)
    }

    /**
     * A card of the choice (mode 1) drops the other selected ones; a selected card with
     * [BaseCardLayout.addAfterLast] moves behind the last other selected card.
     */
    fun onSelect(card: BaseCardLayout, row: RecyclerView) {
        val item = card.item ?: return
        if (!item.selected) return
        if (item.cardSelectMode == 1) {
            items.forEachIndexed { i, other ->
                if (other !== item && other.cardSelectMode == 1 && other.selected) {
                    val view = row.findViewHolderForItemId(other.id)?.itemView as? BaseCardLayout
                    if (view != null) view.select(false) else {
                        other.selected = false
                        notifyItemChanged(i)
                    }
                }
            }
        }
        val list = items as? ArrayList<CardItem> ?: return
        if (card.addAfterLast) {
            val from = list.indexOf(item)
            val last = list.indexOfLast { it !== item && it.selected }
            val to = if (last < from) last + 1 else last
            if (from >= 0 && to != from) {
                list.add(to, list.removeAt(from))
                notifyItemMoved(from, to)
            }
        }
    }
}
