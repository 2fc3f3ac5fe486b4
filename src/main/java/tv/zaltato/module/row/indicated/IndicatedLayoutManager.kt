package tv.zaltato.module.row.indicated

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rowlayout.IntPair
import kotlin.math.roundToInt

class IndicatedLayoutManager(
    ctx: Context,
    attributeSet: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
) : LinearLayoutManager(ctx, attributeSet, defStyleAttr, defStyleRes) {

    protected val smoothInterpolator = DecelerateInterpolator()

    protected val scrollDuration = 300

    protected var recyclerView: RecyclerView? = null

    // first: center of the 2nd item while the 1st item sits at the start edge,
    // second: center of the next-to-last item while the last item sits at the end edge
    protected var edgeOffsets: IntPair = IntPair(0, 0)

    /**
     * Scrolls the passed [view] to its target position inside the RecyclerView parent.
     *
     * Note: illegal call before layout (putting it in onCreateViewHolder or in onBindViewHolder),
     * because the parent don't have a correct size.
     *
     * @param view the item in the RecyclerView to scroll
     * @param smooth use the smooth scroll
     * @param smoothInterpolator interpolator to use with the smooth scroll
     * @param customDuration duration to use in the smooth scroll
     */
    fun scrollChildToCenter(
        view: View,
        smooth: Boolean = false,
        smoothInterpolator: Interpolator = this.smoothInterpolator,
        customDuration: Int = scrollDuration
    ) {
        // A detached manager counts as not scrollable.
        val scrollable = recyclerView?.let {
            val data: Int = if (orientation == LinearLayoutManager.VERTICAL) {
                it.computeVerticalScrollRange()
            } else {
                it.computeHorizontalScrollRange()
            }
            data > if (orientation == LinearLayoutManager.VERTICAL) height else width
        } == true
        if (scrollable) {
            val centerPosition: Int
            val position = getPosition(view)
            // 0 -> the first item sticks to the start edge
            // 1..x-2 -> interpolation from edgeOffsets.first to edgeOffsets.second
            // x-1 -> the last item sticks to the end edge
            when {
                position in 1..(itemCount - 2) -> {
                    // Spread positions 1..itemCount-2 evenly between the two edge centers;
                    // itemCount-3 is the number of gaps. With itemCount 6 and edges 150 and 850,
                    // step is 700/3 ≈ 233.3, so position 2 targets 150 + 233 = 383.
                    val step =
                        (edgeOffsets.second - edgeOffsets.first) / (itemCount - 3f).coerceAtLeast(1f)
                    centerPosition = edgeOffsets.first + (step * (position - 1)).roundToInt()
                }
                position == 0 -> {
                    centerPosition =
                        if (orientation == LinearLayoutManager.VERTICAL) view.height / 2 else view.width / 2
                }
                else -> {
                    centerPosition =
                        if (orientation == LinearLayoutManager.VERTICAL) {
                            height - view.height / 2
                        } else {
                            width - view.width / 2
                        }
                }
            }
            if (orientation == LinearLayoutManager.VERTICAL) {
                if (smooth) {
                    // Offset that puts the view's center on centerPosition. With top 500, height
                    // 100 and center 383 it scrolls by 500 - 333 = 167.
                    recyclerView?.smoothScrollBy(
                        0,
                        view.top - (centerPosition - view.height / 2),
                        smoothInterpolator,
                        customDuration
                    )
                } else {
                    recyclerView?.scrollBy(0, view.top - (centerPosition - view.height / 2))
                }
            } else {
                if (smooth) {
                    recyclerView?.smoothScrollBy(
                        view.left - (centerPosition - view.width / 2),
                        0,
                        smoothInterpolator,
                        customDuration
                    )
                } else {
                    recyclerView?.scrollBy(view.left - (centerPosition - view.width / 2), 0)
                }
            }
        }
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        // Kept so that centering and scrollToPosition can reach the parent. It is cleared on
        // detach, which turns those calls into no-ops.
        recyclerView = view
        super.onAttachedToWindow(view)
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        recyclerView = null
        super.onDetachedFromWindow(view, recycler)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Do not recalculate "edges" for pre-layout
        if (!state.isPreLayout) {
            // Needs at least four items; with fewer, both edges stay 0.
            edgeOffsets =
                if (state.itemCount >= 4) {
                    // center of the 2nd item while the 1st item sits at the start edge
                    val firstEdge = measureChildSize(recycler, 0) + measureChildSize(recycler, 1) / 2
                    val lastEdge =
                        if (orientation == LinearLayoutManager.VERTICAL) {
                            // center of the next-to-last item while the last item sits at the end edge
                            height - (measureChildSize(recycler, state.itemCount - 2) / 2 + measureChildSize(
                                recycler,
                                state.itemCount - 1
                            ))
                        } else {
                            // With width 1000 and items 100 wide, firstEdge is 100 + 50 = 150 and
                            // lastEdge is 1000 - (50 + 100) = 850.
                            width - (measureChildSize(recycler, state.itemCount - 2) / 2 + measureChildSize(
                                recycler,
                                state.itemCount - 1
                            ))
                        }
                    IntPair(firstEdge, lastEdge)
                } else {
                    IntPair(0, 0)
                }
        }
        super.onLayoutChildren(recycler, state)
    }

    override fun scrollToPosition(position: Int) {
        super.scrollToPosition(position)
        recyclerView?.let {
            // The jump alone does not center the item. Further work is posted for the next
            // animation frame, after the layout the jump requests.
            ViewCompat.postOnAnimation(it) { findViewByPosition(position)?.let { view -> scrollChildToCenter(view) } }
        }
    }

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State,
        position: Int
    ) {
        // try to center view if needed
        findViewByPosition(position)?.also {
            scrollChildToCenter(it, true)
        }
            // the view is not laid out, need to bind views first
            ?: run {
                // This is the superclass jump, so no centring is posted here. The
                // view is bound and then retried.
                super.scrollToPosition(position)

                // waiting for re-layout
                if (ViewCompat.isAttachedToWindow(recyclerView) && !recyclerView.isLayoutRequested) {
                    smoothScrollToPosition(recyclerView, state, position)
                } else {
                    // Retry once the pending layout has run and the view can be found.
                    recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View?, left: Int, top: Int, right: Int, bottom: Int,
                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                        ) {
                            recyclerView.removeOnLayoutChangeListener(this)
                            smoothScrollToPosition(recyclerView, state, position)
                        }
                    })
                }
            }
    }

    /**
     * Measures the child view at specific adapter position along the layout orientation.
     *
     * @return the decorated height or width in pixels
     */
    private fun measureChildSize(recycler: RecyclerView.Recycler, index: Int): Int {
        // This may create and bind a view only to measure it. It is recycled below so it is not
        // left out of the recycler's pools.
        val view = recycler.getViewForPosition(index)
        // No space is counted as used, so the child is measured as if alone in the parent.
        measureChildWithMargins(view, 0, 0)
        val size = if (orientation == LinearLayoutManager.VERTICAL) {
            getDecoratedMeasuredHeight(view)
        } else {
            getDecoratedMeasuredWidth(view)
        }
        recycler.recycleView(view)
        return size
    }
}
