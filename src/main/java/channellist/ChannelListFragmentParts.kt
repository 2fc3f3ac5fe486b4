package channellist

import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import channelfilter.ChannelFilterItem
import channelfilter.ChannelListModelItem
import channels.ChannelListFragmentDecoration
import kotlin.coroutines.Continuation
import tv.zaltato.channel_list.ChannelListFragment
import tv.zaltato.module.row.v2.Row

/** Gives the model's channels to the fragment's adapter, the list scrolled to its top when they reset it. */
class ChannelsCollector(private val fragment: ChannelListFragment, continuation: Continuation<Unit>?) : suspend (ChannelListModelItem) -> Unit {
    override suspend fun invoke(item: ChannelListModelItem) {
        fragment.channelAdapter.submit(item.channels)
        if (item.reset && fragment.view != null) fragment.binding.recycler.scrollToPosition(0)
    }
}

/** Shows the names of the filter records chosen in the fragment's description. */
class FilterSourceCollector(private val fragment: ChannelListFragment, continuation: Continuation<Unit>?) : suspend (List<ChannelFilterItem>) -> Unit {
    override suspend fun invoke(items: List<ChannelFilterItem>) {
        if (fragment.view != null) fragment.binding.description.text = items.filter { it.selected }.joinToString { it.name }
    }
}

/** While filtering, the drawer button is on and the description of the filter shows. */
class FilteringCollector(private val fragment: ChannelListFragment, continuation: Continuation<Unit>?) : suspend (Boolean) -> Unit {
    override suspend fun invoke(filtering: Boolean) {
        if (fragment.view == null) return
        fragment.binding.drawerButton.isActivated = filtering
        fragment.binding.description.visibility = if (filtering) View.VISIBLE else View.GONE
    }
}

/** The channel list's keys: Back while filtering turns filtering off; other keys go to the row. */
class ChannelListFragmentKey(
    private val row: Row,
    private val fragment: ChannelListFragment,
    private val decoration: ChannelListFragmentDecoration,
) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK || !fragment.viewModel.filteringFlow.value) return false
        if (event.action == KeyEvent.ACTION_UP) fragment.viewModel.setFiltering(false)
        return true
    }
}

/** The channel list's touches: a tap focuses the channel under it. */
class ChannelListFragmentTouch(
    private val row: Row,
    private val fragment: ChannelListFragment,
    private val decoration: ChannelListFragmentDecoration,
    private val mode: Int,
) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent) = true

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        row.findChildViewUnder(e.x, e.y)?.requestFocus()
        return false
    }
}
