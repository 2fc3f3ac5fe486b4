/*
 * Lays out a Row, which is a RecyclerView, along one axis and scrolls a chosen item until it sits
 * where the focus gravity puts it. On attach, the manager registers as a layout-change listener on
 * the Row. updatePadding then recomputes the Row's padding whenever the Row changes size, the
 * measured first or last item changes, or a real layout pass finishes. scrollToView turns the
 * gravity into a dx or dy and hands it to the Row's scrollBy or smoothScrollBy; scrollToPosition
 * and smoothScrollToPosition reach it after waiting for items to be laid out. getItemOffset and
 * getScrollProgress map positions and scroll offsets onto a track that runs from half the first
 * item to half the last item.
 */
package tv.zaltato.module.row.v2

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import catalog.InvalidAlignmentException
import rowlayout.FocusGravity
import rowlayout.ItemSize
import rowlayout.Orientation
import rowlayout.RowAdapterInterface
import rowlayout.RowLayoutInterface
import kotlin.math.roundToInt

/**
 * The Row is known only between onAttachedToWindow and onDetachedFromWindow. While row is null,
 * scrolls and padding updates do nothing and getItemOffset returns null.
 */
class RowLayoutManagerSystem(context: Context,
                             private var smoothScrollDuration: Int,
                             orientation: Orientation, reverse: Boolean, private val focusGravity: FocusGravity) :
    LinearLayoutManager(context,orientation.linearOrientation(),reverse), View.OnLayoutChangeListener, RowLayoutInterface {

    /**
     * Decelerating curve that alignView, scrollToPosition and smoothScrollToPosition pass to
     * scrollToView.
     */
    private val interpolator:Interpolator = DecelerateInterpolator()
    var row:Row? = null
    /**
     * Extent along the scroll axis, margins included, of the first item (first) and the last item
     * (last). It starts at 0,0, is refreshed in onLayoutChildren, and is read by updatePadding and
     * both track computations.
     */
    private var itemSize: ItemSize =
        ItemSize(
            0,
            0
        )

    /** Milliseconds of a scroll to the focused item. */
    var duration: Int
        get() = smoothScrollDuration
        set(value) {
            smoothScrollDuration = value
        }

    /** Widens the row's padding for its items now. */
    fun prepare() = updatePadding()

    /**
     * Jumps without animation. The interpolator and duration are unused because scrollToView
     * ignores them when smooth is false.
     */
    override fun alignView(view: View) {
        scrollToView(view, false, interpolator, smoothScrollDuration)
    }

    @SuppressLint("RtlHardcoded")
    override  fun scrollToView(view: View,smooth: Boolean,smoothInterpolator: Interpolator,
                                  duration: Int) {
        var dx = 0

        // Only the delta for the configured axis can become non-zero, so a scroll never moves both
        // ways.
        if (orientation == RecyclerView.HORIZONTAL) {
            when (focusGravity) {
                // Puts the view's centre on the manager's centre. Example: width 1000, view left
                // 600, view width 200 gives 100 + 600 - 500 = 200, so the content shifts 200
                // toward the start.
                FocusGravity.CENTER ->
                    dx = view.width / 2 + view.left - width / 2
                // Aligns the view's leading edge with the padded leading edge. With reverseLayout
                // the leading side is the right, so the view's right is matched to width minus
                // paddingRight.
                FocusGravity.BEGINNING, FocusGravity.BEYOND_BEGINNING ->
                    dx =
                        if (reverseLayout) view.right - (width - paddingRight)
                        else
                            view.left - paddingLeft
                // Scrolls only as far as needed to bring the view fully inside the padded area,
                // and by 0 if it is already inside. Example: padding 50 on each side, width 1000,
                // view spanning 900 to 1100 gives 0 + (1100 - 950) = 150.
                FocusGravity.SCROLLBAR ->
                    dx = minOf(0, view.left - paddingLeft) + maxOf(0, view.right - (width - paddingRight))
                // Moves the view's decorated centre onto its anchor from getItemOffset, so the
                // focus point slides along the track with the position. With no Row the offset is
                // null and dx stays 0.
                FocusGravity.BEYOND_END -> {
                    val offset = getItemOffset(view)
                    if (offset != null) {
                        dx = getDecoratedLeft(view) + getDecoratedMeasuredWidth(view) / 2 - offset
                    }
                }
            }
        }

        var dy = 0
        // Same cases as the horizontal branch, using top, bottom and height.
        if (orientation == RecyclerView.VERTICAL) {
            when (focusGravity) {
                FocusGravity.CENTER ->
                    dy = view.height / 2 + view.top - height / 2
                FocusGravity.BEGINNING, FocusGravity.BEYOND_BEGINNING ->

                    dy =
                        if (reverseLayout) view.bottom - (height - paddingBottom)
                        else view.top - paddingTop
                FocusGravity.SCROLLBAR ->
                    dy = minOf(0, view.top - paddingTop) + maxOf(0, view.bottom - (height - paddingBottom))
                FocusGravity.BEYOND_END -> {
                    val offset = getItemOffset(view)
                    if (offset != null) {

                        dy = getDecoratedTop(view) + getDecoratedMeasuredHeight(view) / 2 - offset
                    }
                }
            }
        }

        if (dy == 0 && dx == 0) {
            // views already aligned
            return
        }

        // Both kinds of scroll go through the Row, so both are skipped when no Row is attached.
        if (!smooth) {
            row?.scrollBy(dx, dy)
        } else {
            row?.smoothScrollBy(dx, dy, smoothInterpolator, duration)
        }
    }


    /**
     * Requests extra layout of half the manager's height before and after the visible area,
     * whatever the orientation, so items just past either edge are laid out too.
     */
    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        extraLayoutSpace[0] = height / 2
        extraLayoutSpace[1] = height / 2
    }

    /**
     * The cast throws ClassCastException if the RecyclerView is not a Row. Removing the listener
     * from any earlier Row keeps this manager tied to one Row. updatePadding runs only after row
     * is set and returns early while the Row has no size.
     */
    override fun onAttachedToWindow(view: RecyclerView) {
        view as Row
        row?.removeOnLayoutChangeListener(this)
        view.addOnLayoutChangeListener(this)
        row = view
        updatePadding()
        super.onAttachedToWindow(view)
    }

    override fun onDetachedFromWindow(
        view: RecyclerView,
        recycler: RecyclerView.Recycler
    ) {
        super.onDetachedFromWindow(view, recycler)
        // After this the detached Row's size changes are ignored, and scroll calls and
        // getItemOffset have no Row to work with.
        row?.removeOnLayoutChangeListener(this)
        row = null

        updatePadding()
    }

    @SuppressLint("RtlHardcoded")
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Only a change in width or height triggers a padding update. A move that keeps the same
        // size does not.
        if (oldRight - oldLeft != right - left || oldBottom - oldTop != bottom - top) {
            updatePadding()
        }
    }

    override fun onLayoutChildren(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State
    ) {

        // Measures the first and last items before the real layout so the padding can be sized
        // from them. Pre-layout passes and empty adapters skip this and keep the previous
        // itemSize.
        if (!state.isPreLayout && state.itemCount > 0) {
            val view = recycler.getViewForPosition(0)
            measureChildWithMargins(view, 0 ,0)
            // Decorated measured size plus both margins on the scroll axis. A margin counts as 0
            // when the layout params are not MarginLayoutParams.
            val firstEndSize=
                if(orientation == RecyclerView.HORIZONTAL)
                    getDecoratedMeasuredWidth(view) + ((view.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0) + ((view.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0)
                else
                    getDecoratedMeasuredHeight(view) + ((view.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) + ((view.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)

            // Both views are fetched only for measuring and are handed back to the recycler right
            // away.
            recycler.recycleView(view)

            // With a single item this measures position 0 again, so first and last come out equal.
            val endView = recycler.getViewForPosition(state.itemCount - 1)
            measureChildWithMargins(endView, 0 ,0)

            val lastEndSize=
                if(orientation == RecyclerView.HORIZONTAL)
                    getDecoratedMeasuredWidth(endView) + ((endView.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0) + ((endView.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0)
                else
                    getDecoratedMeasuredHeight(endView) + ((endView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) + ((endView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)

            recycler.recycleView(endView)

            val new = ItemSize(
                firstEndSize,
                lastEndSize
            )

            // != calls ItemSize.equals, so padding is recomputed only when the comparison reports
            // a difference.
            if (itemSize != new) {
                itemSize = new
                updatePadding()
            }

        }

        // An IndexOutOfBoundsException from the base layout is logged under the tag RowLM and not
        // rethrown. That pass then ends without the padding update.
        try{
            super.onLayoutChildren(recycler, state)
            // Padding is checked again after every real layout because, for BEYOND_END, it also
            // depends on the current scroll range.
            if (!state.isPreLayout) {
                updatePadding()
            }
        }
        catch (e:IndexOutOfBoundsException){
            Log.e("RowLM", "onLayoutChildren: ${e.message}")
        }
    }



    override fun scrollToPosition(position: Int) {
        // When the item is attached it is aligned directly, or on the next animation frame if the
        // Row is in a layout pass. At that point the view is looked up again by position.
        val view = findViewByPosition(position)

        if (view != null) {
            if (row?.isInLayout == true) {
                ViewCompat.postOnAnimation(row!!) { findViewByPosition(position)?.let { alignView(it) } }
            } else {
                scrollToView(view, false, interpolator, smoothScrollDuration)
            }
        } else {
            // Otherwise the base class first brings the position into the layout, and alignment is
            // posted for the next frame. If the view still cannot be found then, nothing more
            // happens.
            super.scrollToPosition(position)
            row?.let { ViewCompat.postOnAnimation(it) { findViewByPosition(position)?.let { view -> alignView(view) } } }

        }
    }

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State,
        position: Int
    ) {
        // An attached item is animated straight to its gravity position. Otherwise the base class
        // jumps to the position without animation and this method calls itself again: at once if
        // the RecyclerView is laid out with no pending layout, or else from a one-shot layout
        // listener that unregisters itself before recursing.
        val view = findViewByPosition(position)

        if (view != null) {
            scrollToView(view, true, interpolator, smoothScrollDuration)
        } else {
            super.scrollToPosition(position)
            // We need a layout of items to be ready by the moment we can make calculations
            if (ViewCompat.isLaidOut(recyclerView) && !recyclerView.isLayoutRequested) {
                smoothScrollToPosition(recyclerView, state, position)
            } else {
                recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                        recyclerView.removeOnLayoutChangeListener(this)
                        smoothScrollToPosition(recyclerView, state, position)
                    }
                })
            }
        }
    }

     /**
      * Returns the on-screen coordinate of the focus anchor for the current scroll offset, 0 when
      * there are no items and null when there is no Row. Example continuing the numbers below:
      * progress 250, first item 200, paddingLeft 50 gives 250 + 100 + 50 = 400.
      */
     fun getScrollProgress():Float?{
        var result = 0.0f
        if (itemCount == 0) {
            return result
        }
        val row = row ?: return null

        val track: Int
        val end = if (orientation == HORIZONTAL) {
            row.width - row.paddingRight
        } else {
            row.height - row.paddingTop
        }
        val start = if (orientation == HORIZONTAL) {
            row.paddingLeft
        } else {
            row.paddingBottom
        }
        // track is the distance the focus anchor travels: the usable length minus half the first and
        // half the last item. Example: width 1000, padding 50 on each side, first 200, last 100:
        // 900 - 100 - 50 = 750.
        track = (end -start) - itemSize.first/2 - itemSize.last/2

        val totalOffset = if (orientation == HORIZONTAL) {
            row.computeHorizontalScrollOffset()
        } else {
            row.computeVerticalScrollOffset()
        }
        // An adapter that implements RowAdapterInterface can substitute dummyItemCount for
        // itemCount. A negative dummyItemCount keeps itemCount.
        var countWithVisibility = itemCount

        (row.adapter as? RowAdapterInterface)?.run {
            if(dummyItemCount>=0)
                countWithVisibility = dummyItemCount
        }

        val scrollableRange: Int

        val horizontalScrollRange: Int
        if (orientation == HORIZONTAL) {
            // When the counts differ, the full range is scaled by countWithVisibility/itemCount,
            // with the integer division done first. Example: range 3000, itemCount 10, count 6
            // gives 300 * 6 = 1800.
            horizontalScrollRange = if(countWithVisibility!=itemCount){
                row.computeHorizontalScrollRange() / itemCount * countWithVisibility
            }
            else
                row.computeHorizontalScrollRange()

            // The distance the content can actually scroll: the scaled range minus the visible
            // extent. When it is 0 or less, progress stays 0.
            scrollableRange = horizontalScrollRange - row.computeHorizontalScrollExtent()
        } else {
            val verticalScrollRange: Int
            if(countWithVisibility!=itemCount){
                verticalScrollRange = row.computeVerticalScrollRange() / itemCount * countWithVisibility

            }
            else
                verticalScrollRange = row.computeVerticalScrollRange()

            scrollableRange = verticalScrollRange - row.computeVerticalScrollExtent()
        }
        var progress = 0.0f
        if (scrollableRange > 0) {
            // For more than one item the (count-1) factors cancel, leaving totalOffset * track /
            // scrollableRange. Example: offset 300, range 900, track 750 gives 250.
            progress =
                (((countWithVisibility-1).toFloat() / scrollableRange.toFloat() * totalOffset) / ((countWithVisibility-1).toFloat() / track.toFloat()))

        }

         result = progress + itemSize.first/2 + paddingLeft
        return  result
    }

    /**
     * Returns the coordinate along the scroll axis where the view's centre belongs for BEYOND_END:
     * paddingLeft plus half the first item plus the position's share of the track. Example:
     * paddingLeft 50, first 200, offset 500 gives 650.
     */
    fun getItemOffset(view: View): Int? {
        val row = row ?: return null
        var countWithVisibility = itemCount
        (row.adapter as? RowAdapterInterface)?.run {
            if(dummyItemCount>=0)
                countWithVisibility = dummyItemCount
        }
        val end = if (orientation == HORIZONTAL) {
            row.width - row.paddingRight
        } else {
            row.height - row.paddingTop
        }
        val start = if (orientation == HORIZONTAL) {
            row.paddingLeft
        } else {
            row.paddingBottom
        }
        val track = (end - start) - itemSize.first/2 - itemSize.last/2

        // The anchor for position p is p * track / (count-1), rounded. Example: count 4, track 750,
        // position 2 gives 500. With two items or fewer, or track not above 0, the anchor stays at
        // the start.
        val offset = if (countWithVisibility > 2) {
            if (track > 0) {
                (getPosition(view) / ((countWithVisibility-1).toFloat() / track.toFloat())).roundToInt()
            } else {
                0
            }
        } else {
            0
        }
        return this.paddingLeft + itemSize.first/2+offset
    }

    /**
     * The Row's defaultPadding, or a Rect of zeros when there is no Row, is the base that
     * updatePadding builds on.
     */
    fun getPaddingRect(): Rect {
        return row?.defaultPadding ?: Rect()
    }

    @SuppressLint("RtlHardcoded")
    fun updatePadding() {
        val row = row ?: return

        if (row.width <= 0 || row.height <= 0) {
            return
        }

        val currentPadding = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)
        val newPadding = Rect(
            if (orientation == RecyclerView.HORIZONTAL) {
                when (focusGravity) {
                    FocusGravity.SCROLLBAR -> getPaddingRect().left
                    FocusGravity.BEGINNING -> if (!reverseLayout) getPaddingRect().left
                    else width - itemSize.last
                    // For CENTER the leading padding is half the row minus half the leading item,
                    // which lets that item's centre reach the row's centre. Example: width 1000,
                    // first item 200 gives 500 - 100 = 400.
                    FocusGravity.CENTER -> row.width / 2 - (if (reverseLayout) itemSize.last else itemSize.first) / 2
                    FocusGravity.BEYOND_BEGINNING -> if (reverseLayout) getPaddingRect().right
                    else width - itemSize.last
                    FocusGravity.BEYOND_END ->
                        if (reverseLayout)
                            // BEYOND_END combined with reverseLayout throws
                            // InvalidAlignmentException. In vertical orientation, BEYOND_END
                            // throws in both directions.
                            throw InvalidAlignmentException()
                        else getPaddingRect().left
                }
            }
            else
                getPaddingRect().left,

            if (orientation == RecyclerView.VERTICAL) {
                when (focusGravity) {
                    FocusGravity.SCROLLBAR -> getPaddingRect().top
                    FocusGravity.BEGINNING -> if (!reverseLayout) getPaddingRect().top
                    else height - itemSize.last
                    FocusGravity.CENTER -> row.height / 2 - (if (reverseLayout) itemSize.last else itemSize.first) / 2
                    FocusGravity.BEYOND_BEGINNING -> if (reverseLayout) getPaddingRect().bottom
                    else height - itemSize.last
                    FocusGravity.BEYOND_END ->
                        throw InvalidAlignmentException()
                }
            }
            else
                getPaddingRect().top,

            if (orientation == RecyclerView.HORIZONTAL) {
                when (focusGravity) {
                    FocusGravity.SCROLLBAR -> getPaddingRect().right
                    FocusGravity.BEGINNING -> if (reverseLayout) getPaddingRect().right
                    else width - itemSize.last - getPaddingRect().left
                    FocusGravity.CENTER -> row.width / 2 - (if (reverseLayout) itemSize.first else itemSize.last) / 2
                    FocusGravity.BEYOND_BEGINNING -> if (!reverseLayout) getPaddingRect().left
                    else width - itemSize.last
                    // For BEYOND_END the trailing padding stays at the default while the scroll
                    // range exceeds the width. Otherwise it grows to width minus the last item
                    // minus the default left padding. Example: width 1000, last item 100, left
                    // padding 50 gives 850.
                    FocusGravity.BEYOND_END ->
                        if (reverseLayout)
                            throw InvalidAlignmentException()
                        else
                            if(row.computeHorizontalScrollRange() > width) getPaddingRect().right
                            else width - itemSize.last - getPaddingRect().left
                }
            }
            else
                getPaddingRect().right,

            if (orientation == RecyclerView.VERTICAL) {
                when (focusGravity) {
                    FocusGravity.SCROLLBAR -> getPaddingRect().bottom
                    FocusGravity.BEGINNING -> if (reverseLayout) getPaddingRect().bottom
                    else height - itemSize.last - getPaddingRect().top
                    FocusGravity.CENTER -> row.height / 2 - (if (reverseLayout) itemSize.first else itemSize.last) / 2
                    FocusGravity.BEYOND_BEGINNING -> if (!reverseLayout) getPaddingRect().top
                    else height - itemSize.last
                    FocusGravity.BEYOND_END ->
                        throw InvalidAlignmentException()
                }
            }
            else
                getPaddingRect().bottom
        )

        // New padding is applied only when it differs from the current padding. If focusPosition
        // differs after setPadding, the previously focused position, when non-negative, is
        // scrolled back to.
        if (newPadding != currentPadding) {
            val pos = row.focusPosition
            row.setPadding(newPadding)
            if (pos >= 0 && pos != row.focusPosition) {
                row.scrollToPosition(pos)
            }
        }
    }

}

/**
 * Maps the row's own Orientation enum onto LinearLayoutManager's constants for the superclass
 * constructor.
 */
private fun Orientation.linearOrientation(): Int {
    return when (this) {
        Orientation.VERTICAL -> LinearLayoutManager.VERTICAL
        Orientation.HORIZONTAL -> LinearLayoutManager.HORIZONTAL
    }
}
