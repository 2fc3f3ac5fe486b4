/*
 * A RecyclerView for tags that attaches a TagFocusListener to the view tree's global focus changes
 * while it is attached to a window. It overrides horizontal focus search for TagView children. A
 * left or right move picks whichever child lies 10px past the focused tag's edge, at its vertical
 * middle, rather than using the default nearest-view search.
 */
package tv.zaltato.catalog.catalog.filter.tags

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import tagviews.TagFocusListener
import tagviews.TagView

class TagsRecycler(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private val focusListener = TagFocusListener(this)

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        return super.drawChild(canvas, child, drawingTime)
    }

    /**
     * Moves focus left or right to the tag lying directly beside the focused one;
     * moving left from the first three items and all other directions use the default search
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        // getChildAdapterPosition returns NO_POSITION (-1) for a view it cannot place, which also
        // falls into this default branch. In the two branches below, findChildViewUnder returns
        // null when no child covers the point, so the search then yields no view.
        return if (direction == View.FOCUS_LEFT &&
            focused is TagView && getChildAdapterPosition(focused) < 3
        ) {
            super.focusSearch(focused, direction)
        } else if (direction == View.FOCUS_LEFT && focused is TagView) {
            val dx = focused.left - 10f
            findChildViewUnder(dx, (focused.top + focused.height / 2f))
        } else if (direction == View.FOCUS_RIGHT && focused is TagView) {
            val dx = focused.right + 10f
            findChildViewUnder(dx, (focused.top + focused.height / 2f))
        } else {
            super.focusSearch(focused, direction)
        }
    }

    override fun onAttachedToWindow() {
        // Pairs with the removal in onDetachedFromWindow, so the listener stays registered only
        // while the view is attached.
        viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalFocusChangeListener(focusListener)
        super.onDetachedFromWindow()
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
    }

    companion object {
        const val FIRST_INDEX = 0
    }
}
