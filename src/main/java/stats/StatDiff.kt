package stats

import androidx.recyclerview.widget.DiffUtil

/** The change between two lists of weeks: a week is the same item when it starts at the same time. */
class StatDiff(private val old: Array<StatAdapter.StatItem>, private val new: Array<StatAdapter.StatItem>) : DiffUtil.Callback() {
    override fun getOldListSize() = old.size
    override fun getNewListSize() = new.size
    override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = old[oldPosition].time == new[newPosition].time
    override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
        old[oldPosition].showYear == new[newPosition].showYear &&
            old[oldPosition].ids.contentDeepEquals(new[newPosition].ids)
}
