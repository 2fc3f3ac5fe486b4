/*
 * A staggered grid layout manager for tag lists. It keeps a reference to its RecyclerView only
 * while attached, so that a failed layout pass can be retried by posting requestLayout to that
 * view. It also replaces the default child-rectangle scrolling. It computes the smallest
 * horizontal and vertical offset that brings the requested rect inside the padded bounds, with a
 * 10px inset at left and right. When asked, it refuses to scroll if the focused child would leave
 * the view, and otherwise scrolls the parent either at once or smoothly.
 */
package tv.zaltato.catalog.catalog.filter.tags

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class TagLayoutManager(spanCount: Int, orientation: Int) :
    StaggeredGridLayoutManager(spanCount, orientation) {
    /**
     * Set on attach and cleared on detach, so a retry posted after detaching has no view to post
     * to and is skipped.
     */
    private var recyclerView: RecyclerView? = null

    override fun onAttachedToWindow(view: RecyclerView?) {
        recyclerView = view
        super.onAttachedToWindow(view)
    }

    override fun onDetachedFromWindow(view: RecyclerView?, recycler: RecyclerView.Recycler?) {
        recyclerView = null
        super.onDetachedFromWindow(view, recycler)
    }

    /**
     * Any exception from the staggered layout is swallowed here. Posting defers the new request
     * until after the current pass instead of re-entering layout.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            // on failure, ask for another layout pass later
            recyclerView?.post {
                requestLayout()
            }
        }
    }

    // Scrolls just enough to bring the rect into view, keeping a 10px margin at the horizontal edges
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean
    ): Boolean {
        val left = paddingLeft + 10
        val top = paddingTop
        val right = width - paddingRight - 10
        val bottom = height - paddingBottom
        // Rect position in parent coordinates: the child's offset, plus the rect's offset inside
        // it, minus the child's own scroll.
        val childLeft = child.left + rect.left - child.scrollX
        val childTop = child.top + rect.top - child.scrollY
        val childRight = childLeft + rect.width()
        val childBottom = childTop + rect.height()
        // Each offScreen value is negative when the rect sticks out past the left or top edge,
        // positive past the right or bottom edge, and zero when inside.
        val offScreenLeft = Math.min(0, childLeft - left)
        val offScreenTop = Math.min(0, childTop - top)
        val offScreenRight = Math.max(0, childRight - right)
        val offScreenBottom = Math.max(0, childBottom - bottom)
        val dx: Int
        val dy: Int
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            dx = if (offScreenRight != 0) offScreenRight else Math.max(offScreenLeft, childRight - right)
        } else {
            // Example in LTR with left=10, right=490 and a rect spanning 480..520: offScreenLeft=0
            // and offScreenRight=30, so min(470, 30)=30 scrolls right by 30. A rect wider than the
            // viewport aligns its left edge.
            dx = if (offScreenLeft != 0) offScreenLeft else Math.min(childLeft - left, offScreenRight)
        }
        // Vertical scrolling follows the LTR rule, so the top edge wins when the rect is taller
        // than the view.
        dy = if (offScreenTop != 0) offScreenTop else Math.min(childTop - top, offScreenBottom)
        val scrollOffset = intArrayOf(dx, dy)
        val dxScroll = scrollOffset[0]
        val dyScroll = scrollOffset[1]

        // Checks that the focused child's decorated bounds, shifted by the planned scroll, still
        // overlap the padded area without the 10px inset. If there is no focused child, or it
        // would leave view, the method returns false and does not scroll.
        if (focusedChildVisible) {
            var focusedChildVisibleResult = false
            var focusedChild = parent.focusedChild
            if (focusedChild != null) {
                val rec = Rect()
                getDecoratedBoundsWithMargins(focusedChild, rec)
                focusedChildVisibleResult =
                    rec.left - dxScroll < width - paddingRight &&
                        rec.right - dxScroll > paddingLeft &&
                        rec.top - dyScroll < height - paddingBottom &&
                        rec.bottom - dyScroll > paddingTop
            }
            if (!focusedChildVisibleResult) {
                return false
            }
        }

        // Returns true only when a scroll was started.
        if (dxScroll != 0 || dyScroll != 0) {
            if (immediate) {
                parent.scrollBy(dxScroll, dyScroll)
            } else {
                parent.smoothScrollBy(dxScroll, dyScroll)
            }
            return true
        } else {
            return false
        }
    }
}
