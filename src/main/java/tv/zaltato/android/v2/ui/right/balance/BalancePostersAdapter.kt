/*
 * Serves a one-item list that holds a single BalancePoster inside a FrameLayout. The poster's kind
 * is kept in `type` and copied onto the poster each time it is bound. preInsertItem and insertItem
 * replace that value, but only preInsertItem and removeItem notify the list.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import tv.zaltato.android.v2.ui.right.RightRecyclerAdapter

class BalancePostersAdapter: RightRecyclerAdapter() {
    private var type: Int = 1

    override fun getCount(): Int =
        1

    class Holder(itemView: FrameLayout): RecyclerView.ViewHolder(itemView) {
        val poster = itemView.getChildAt(0) as BalancePoster
        init {
            itemView.setOnClickListener {
                poster.performClick()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostersHolder {
        val v = FrameLayout(parent.context)
        val p =  BalancePoster(parent.context)
        // The wrapper copies the poster's own width and height, so BalancePoster must set its
        // layoutParams when it is constructed, or these reads fail.
        val w = p.layoutParams.width
        val h = p.layoutParams.height
        v.layoutParams = ViewGroup.LayoutParams(w, h)
        v.addView(p)
        return PostersHolder(v)
    }

    /**
     * Negative positions give null, and any other position gives the current type, because the
     * count is fixed at one.
     */
    override fun getDataFromPosition(position: Int): Any? {
        return when {
            position < 0 -> null
            else -> type
        }
    }

    override fun onBindViewHolder(holder: PostersHolder, position: Int) {
        val poster = holder.poster as BalancePoster
        poster.type = type
    }

    override fun preInsertItem(data: Any): Int {
        type = data as Int
        notifyItemInserted(0)
        return 0
    }

    override fun insertItem(data: Any, pos: Int) {
        // Nothing is notified here, so a poster that is already bound keeps its old type until it
        // is rebound.
        type = data as Int
    }

    override fun removeItem(pos: Int) {
        notifyItemRemoved(pos)
    }

    /**
     * Only a PostersHolder has its poster's focus flag changed; any other holder is ignored.
     */
    override fun setSelected(holder: RecyclerView.ViewHolder?, state: Boolean) {
        if (holder is PostersHolder) {
            holder.poster?.mFocused = state
            return
        }
    }
}
