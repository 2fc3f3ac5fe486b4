/*
 * Keeps the focused item of a horizontal RecyclerView centred. When the list's side padding is too
 * small to centre an edge item, it first pads both sides by half the free width and posts a
 * ChildRectTask to repeat the request after that layout change. Immediate requests jump in up to
 * five corrective scrolls; other requests animate, unless the previous scroll was recent.
 */
package tv.zaltato.android.ui.player

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tasks.ChildRectTask

class PlayerCatchUpLayoutManager : LinearLayoutManager {

    /**
     * Time of the last non-immediate scroll, used to tell separate requests from rapid repeated
     * ones.
     */
    var lastScrollTime = 0L

    constructor(context: Context?, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    // Keeps the requested child centered horizontally; pads the parent first when it cannot be centered yet
    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
        // Half the width left beside the child: a 1000 px list and a 300 px child give 350, the
        // padding needed to centre the first and last items.
        val padding = (parent.width - getDecoratedMeasuredWidth(child)) / 2
        if (paddingLeft >= padding && paddingRight >= padding) {
            // Distance from the child's left edge to its centred position: with the numbers above
            // and the child at 500, the list scrolls 150 px.
            var offset = getDecoratedLeft(child) - (parent.width - getDecoratedMeasuredWidth(child)) / 2
            if (offset != 0) {
                if (immediate) {
                    // Scrolling can relayout and move the child, so the offset is recomputed after
                    // each pass, with at most five passes.
                    var count = 5
                    while(count-->0) {
                        parent.scrollBy(offset, 0)
                        offset = getDecoratedLeft(child) - (parent.width - getDecoratedMeasuredWidth(child)) / 2
                        if (offset == 0)
                            break
                    }
                } else {
                    // Requests arriving within half the key-repeat timeout scroll instantly
                    // instead of starting another smooth scroll.
                    if ((System.currentTimeMillis() - lastScrollTime) > (ViewConfiguration.getKeyRepeatTimeout() / 2)) {
                        parent.smoothScrollBy(offset, 0)
                    } else {
                        parent.scrollBy(offset, 0)
                    }
                    lastScrollTime = System.currentTimeMillis()
                }
            } else {
                // Already centred: nothing scrolled, so false is returned.
                return false
            }
            return true
        }
        else {
            // Turning off padding clipping lets items draw in the new side padding; the child is
            // centred on the retry posted below.
            parent.setClipToPadding(false)
            parent.setPadding(padding, paddingTop, padding, paddingBottom)
        }
        parent.post(ChildRectTask(parent, child, rect, immediate))
        return false
    }

}
