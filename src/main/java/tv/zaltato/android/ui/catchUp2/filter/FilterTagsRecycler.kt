/*
 * Shows tags in a horizontally scrolling three-row grid with custom D-pad navigation.
 * dispatchKeyEvent records the key repeat count and cancels any stepping job, and focusSearch then
 * uses that count to decide whether a held LEFT may leave the first column. When focus exits
 * downward, focusSearch stores the adapter position, and requestFocus(FOCUS_UP) restores it when
 * focus comes back. If UP finds no target and item 0 is not bound, a main-thread coroutine walks
 * focus left one item every 20 ms.
 */
package tv.zaltato.android.ui.catchUp2.filter

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import focus.FocusHighlightDrawable
import decoration.FocusHighlightDecoration
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.zaltato.android.AppSingleton as App

class FilterTagsRecycler(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private var lastFocusedPosition = -1
    private var repeatCount = 0
    private var pendingJob: Job? = null

    init {
        // Three rows scrolling sideways; scrolling for focus is replaced so the focused item keeps
        // a 64dp margin from both edges.
        layoutManager = object : StaggeredGridLayoutManager(3, HORIZONTAL) {
            private val edgeMarginPx = App.getAppContext().resources.displayMetrics.density * 64 // 64dp
            private var lastScrollTimeMillis: Long = 0

            override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {

                val step = System.currentTimeMillis() - lastScrollTimeMillis
                lastScrollTimeMillis = System.currentTimeMillis()

                val delta = when {
                    // Example with width 1920 and density 2 (margin 128): a child whose right edge
                    // is 1900 gives delta 1900 - 1792 = 108, and a child whose left edge is 50
                    // gives 50 - 128 = -78.
                    getDecoratedRight(child) >= parent.width - edgeMarginPx ->
                        (getDecoratedRight(child) - (parent.width - edgeMarginPx)).roundToInt()
                    getDecoratedLeft(child) < edgeMarginPx ->
                        (getDecoratedLeft(child) - edgeMarginPx).roundToInt()
                    else -> 0
                }

                if(delta != 0) {
                    // Focus moves less than 150 ms after the previous one jump without animation,
                    // so held keys don't queue overlapping 100 ms smooth scrolls.
                    if(immediate || step < 150L) {
                        parent.scrollBy(delta, 0)
                    } else {
                        parent.smoothScrollBy(delta, 0, LinearInterpolator(), 100)
                    }
                    // Returning true consumes the request so the default scroll does not also run.
                    return true
                }
                return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
            }
        }

        // View.setForeground exists only from API 23, so older devices get no focus highlight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val drawable = FocusHighlightDrawable()
            foreground = drawable
            addItemDecoration(FocusHighlightDecoration(drawable))
        }
        lastFocusedPosition = -1
    }


    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {

        if (event?.action == KeyEvent.ACTION_DOWN) {
            pendingJob?.cancel()
            pendingJob = null
            // Any new key press stops an unfinished walk toward item 0, and the stored repeat
            // count lets focusSearch tell a held key from a single press.
            repeatCount = event.repeatCount
        }

        return super.dispatchKeyEvent(event)
    }


    override fun focusSearch(focused: View?, direction: Int): View? {
        if ((direction == FOCUS_LEFT || direction == FOCUS_RIGHT)
            && focused != null
        ) {
            val focusedTop = focused.top.toFloat()
            val centerY = focusedTop + focused.height / 2f


            if(direction == FOCUS_LEFT) {
                // Positions 0 to 2 begin the three rows; a held LEFT there returns null so focus
                // stays in the list, while a single press falls through to the default search and
                // may leave it.
                if (getChildAdapterPosition(focused) < 3)  {
                    if(repeatCount > 0) {
                        return null
                    }
                } else {
                    // Picks whatever child lies one pixel left of the focused item at its vertical
                    // centre; null when nothing is there.
                    return findChildViewUnder(focused.left - 1f, centerY)
                }
            } else {
                // Position -1 (a view not bound to the adapter) skips this and uses the default
                // search.
                if (getChildAdapterPosition(focused) >= 0) {
                    return findChildViewUnder(focused.right + 1f, centerY)
                }
            }
        }

        val result = super.focusSearch(focused, direction)

        if((direction == FOCUS_UP) ) {
            if(result == null && focused != null) {
                // If the first item can't take focus, step left row by row until it is reached
                val shouldScroll = this.findViewHolderForAdapterPosition(0)
                    ?.itemView
                    ?.requestFocus()
                    ?: run {
                        // The walk runs only when the view for position 0 is not bound; if it is
                        // bound, its requestFocus result is used and no job starts.
                        var position = getChildAdapterPosition(focused)
                        if(position > 0) {
                            // The job is kept in pendingJob so the next key press can cancel it;
                            // each step samples one pixel left of the target's top edge.
                            pendingJob = CoroutineScope(Dispatchers.Main).launch {
                                var target: View? = focused
                                while(position > 0 && target != null) {
                                    target = findChildViewUnder(target.left - 1f, target.top + 1f)

                                    target?.apply {
                                        position = getChildAdapterPosition(this)
                                        requestFocus()
                                    }
                                    delay(20)
                                }
                            }
                        }
                    }

                // Null keeps focus where it is, while the direct request or the coroutine moves
                // it.
                return null
            }
        }

        // Only a downward search stores a position; any other direction resets it to -1, so
        // restoring on UP works only after focus has left downward.
        lastFocusedPosition =
            if (direction == FOCUS_DOWN && focused != null) {
                try {
                    getChildAdapterPosition(focused)
                } catch (e: Exception) {
                    -1
                }
            }
            else {
                -1
            }

        return result
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if(direction == FOCUS_UP) {
            // Refocuses the stored item if its view is still bound; otherwise the default upward
            // search runs.
            return this.findViewHolderForAdapterPosition(lastFocusedPosition)
                ?.itemView
                ?.run {
                    requestFocus()
                    return@requestFocus true
                }
                ?: super.requestFocus(direction, previouslyFocusedRect)
        }

        return super.requestFocus(direction, previouslyFocusedRect)
    }
}
