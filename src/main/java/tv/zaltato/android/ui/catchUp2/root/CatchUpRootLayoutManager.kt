/*
 * Keeps the keyboard-focused row of a vertical list at a computed vertical offset and reports
 * which row became selected. Each focus request cancels any pending report, stops scrolling and
 * starts a new 200 ms delayed report to the adapter. It then computes a target top for the child
 * and scrolls it there. The same target and the child's height go to scrollCallback, so a
 * highlight can follow the row. The time since the previous request decides whether that scroll is
 * animated or instant.
 */
package tv.zaltato.android.ui.catchUp2.root

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import catchuproot.CatchUpRootAdapter
import extensions.adapterItemCount
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * scrollCallback receives the target top, the focused row's decorated height and an animation
 * duration of either 200 or 0 ms, once per focus request.
 */
class CatchUpRootLayoutManager(context: Context, val scrollCallback: (Int, Int, Long) -> Unit) : LinearLayoutManager(context) {

    /**
     * Wall-clock time of the previous focus request; the gap to the next one decides between
     * animating and jumping.
     */
    var lastScrollTime = 0L
    /**
     * Pending delayed selection report; it is cancelled on every new request, so rows passed
     * within 200 ms are never reported.
     */
    var scrollJob: Job? = null

    init {
        orientation = VERTICAL
    }

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        // Lays out 100 extra pixels above and below, so neighbouring rows usually still have view
        // holders when their heights are looked up below; a missing neighbour counts as height 0.
        extraLayoutSpace[0] = 100
        extraLayoutSpace[1] = 100
    }

    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {

        scrollJob?.cancel()
        parent.stopScroll()
        // Measured before lastScrollTime is overwritten, so this is the gap since the previous
        // request.
        val execTime = System.currentTimeMillis() - lastScrollTime
        lastScrollTime = System.currentTimeMillis()
        val childAdapterPosition = parent.getChildAdapterPosition(child)

        // after a short pause the focused row (or the first item below a header) is reported as selected
        if (childAdapterPosition >= 0)
            scrollJob = CoroutineScope(Dispatchers.Main).launch {
                delay(200)
                if (isActive && child.isAttachedToWindow) {
                    // The value reported is the item's data shifted right by 8 bits; when the row
                    // is a header, the scan reports nothing if only headers follow it.
                    val adapter = parent.adapter as CatchUpRootAdapter
                    with(adapter) {
                        when {
                            items.get(childAdapterPosition).isHeader -> {
                                for (i in childAdapterPosition + 1 until items.size) {
                                    if (!items.get(i).isHeader) {
                                        onItemSelected((items.get(i).data shr 8).toInt(), true)
                                        break
                                    }
                                }
                            }
                            else -> onItemSelected((items.get(childAdapterPosition).data shr 8).toInt(), true)
                        }
                    }
                }
            }

        // Content that fits on screen is not moved, the first row sticks to the top, and the last
        // row sticks to the bottom edge; the second-to-last row sits directly above the last row's
        // height.
        val newTop = if (parent.computeVerticalScrollRange() <= parent.computeVerticalScrollExtent()) {
            getDecoratedTop(child)
        } else if (childAdapterPosition == 0) {
            0
        } else if (childAdapterPosition == parent.adapterItemCount() - 1) {
            parent.height - getDecoratedMeasuredHeight(child)
        } else if (childAdapterPosition == parent.adapterItemCount() - 2) {
            parent.height - getDecoratedMeasuredHeight(child) - (parent.findViewHolderForAdapterPosition(childAdapterPosition + 1)?.itemView?.let { getDecoratedMeasuredHeight(it) } ?: 0)
        } else {
            // middle rows are spread proportionally over the space left between the neighbouring rows
            val constCount = (parent.adapterItemCount() - 4).coerceAtLeast(1)
            var parentTotalHeight = parent.computeVerticalScrollExtent()
            val currentTopChildHeight = parent.findViewHolderForAdapterPosition(childAdapterPosition - 1)?.itemView?.let { getDecoratedMeasuredHeight(it) } ?: 0
            val currentBottomChildHeight = parent.findViewHolderForAdapterPosition(childAdapterPosition + 1)?.itemView?.let { getDecoratedMeasuredHeight(it) } ?: 0
            val currrentSelectedChildHeight = getDecoratedMeasuredHeight(child)

            // Example: extent 1000, neighbours 100 each, selected 200 and 10 items give constCount
            // 6, so (1000-100-100-200)/6 = 100, times (3-1) at position 3 is 200, plus 100 gives
            // top 300.
            if (parent.computeVerticalScrollRange() - parent.computeVerticalScrollExtent() > 0) {
                ((((parentTotalHeight - currentTopChildHeight - currentBottomChildHeight - currrentSelectedChildHeight) / constCount.toFloat())) * (childAdapterPosition - 1)).roundToInt() + currentTopChildHeight
            } else getDecoratedTop(child)
        }

        val delta = newTop - getDecoratedTop(child)
        // Requests arriving less than 200 ms apart, as with a held key, scroll instantly; a
        // request with immediate set is never animated.
        val delay = if (immediate.not()) execTime >= 200 else false
        scrollCallback(newTop, getDecoratedMeasuredHeight(child), if (delay) 200 else 0)
        // Scrolling by -delta moves the child's top from its current value to newTop; with no
        // movement the default behaviour still applies.
        return if (delta == 0) {
            super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
        } else {
            if (delay)
                parent.smoothScrollBy(0, -delta, LinearInterpolator(), 200)
            else parent.scrollBy(0, -delta)

            true
        }
    }
}
