package common

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.zaltato.android.data.Channel
import tv.zaltato.dashboard.DashBoardFragment

/** A row's gap of [size] × 4 dp before each item but the first. */
class SpacingDecoration(private val size: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) <= 0) return
        val gap = (size * 4 * parent.resources.displayMetrics.density).toInt()
        if ((parent.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager)?.orientation == RecyclerView.VERTICAL) outRect.top = gap
        else outRect.left = gap
    }
}

/** The dashboard's actions on a channel (2: the channel last watched plays again, its programme now). */
class ActionHandlers(private val id: Int, private val fragment: DashBoardFragment) : (Channel) -> Unit {
    override fun invoke(channel: Channel) = fragment.openPlayer(channel.now?.id ?: 0, channel.id.toLong(), 0)
}
