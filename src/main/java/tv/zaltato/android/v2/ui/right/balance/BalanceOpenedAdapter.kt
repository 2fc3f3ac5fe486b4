/*
 * Lists transactions for the opened balance view. Each bound item receives the dates of its
 * neighbours and a flag that marks it as part of a group.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class BalanceOpenedAdapter : RecyclerView.Adapter<BalanceOpenedAdapter.Holder>()
{
    private var mData: ArrayList<BalanceOpenedContent.Transaction>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BalanceOpenedAdapter.Holder
    {
        return Holder(BalanceOpenedTransaction(parent.context))
    }

    override fun getItemCount(): Int = mData?.size ?: 0

    fun setData(value: ArrayList<BalanceOpenedContent.Transaction>) =
            value.let()
            {
                mData = it
                notifyDataSetChanged()
            }

    override fun onBindViewHolder(holder: BalanceOpenedAdapter.Holder, position: Int)
    {
        // Binding only happens when itemCount is above zero, which needs setData to have run, so
        // the non-null assertions hold.
        val e = mData!![position]
        val p: BalanceOpenedContent.Transaction? = if (position > 0) mData!![position - 1] else null
        val n: BalanceOpenedContent.Transaction? = if (position < itemCount - 1) mData!![position + 1] else null

        // The flag is true when a neighbour has the same date / 60 bucket and the same direction.
        // For example, dates 120 and 179 both give 2 and can group, but 180 gives 3. A missing
        // neighbour passes -1.
        holder.item.bind(e, p?.date ?: -1L, n?.date ?: -1L, (e.date / 60) == ((p?.date ?: -1L) / 60) && e.direction == p?.direction || (e.date / 60) == ((n?.date ?: -1L) / 60) && e.direction == n?.direction)
    }

    class Holder(val item: BalanceOpenedTransaction): RecyclerView.ViewHolder(item)
}
