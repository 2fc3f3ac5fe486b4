/*
 * Remembers which child held focus when focus leaves this layout downward, and sends focus back to
 * that child when it returns from below. focusSearch records the index on each downward search,
 * and requestFocus with FOCUS_UP reads it, falling back to the first child when nothing was
 * recorded.
 */
package tv.zaltato.android.ui.catchUp2.filter

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat

class FilterLayout(context: Context, attrs: AttributeSet?) : LinearLayoutCompat(context, attrs) {

    /**
     * Index of the child that contained focus at the last downward search, or -1; only upward
     * focus requests read it.
     */
    private var focusedChildIndex = -1


    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if (direction == FOCUS_UP && childCount > 0) {
            // An index left over from a layout that has since lost children is out of range here,
            // so it falls back to child 0.
            val indexToFocus = if (focusedChildIndex in 0 until childCount) {
                focusedChildIndex
            } else {
                0
            }
            val child = getChildAt(indexToFocus)

            return child.requestFocus(direction, previouslyFocusedRect)
        }
        return super.requestFocus(direction, previouslyFocusedRect)
    }


    override fun focusSearch(focused: View?, direction: Int): View? {
        if (direction == FOCUS_DOWN) {

            // найти индекс дочерней вьюхи, для возврата фокуса при навигации
            var childIndex = -1

            if (focused != null) {
                val parent = focused.parent
                if (parent != null) {

                    val childCount = childCount
                    if (childCount > 0) {
                        // Only a focused view whose direct parent is one of this layout's children
                        // matches; a focused direct child has this layout as its parent, so it
                        // records -1 and focus later returns to child 0.
                        for (i in 0 until childCount) {
                            val v = getChildAt(i)
                            if (v == parent) {
                                childIndex = i
                                break
                            }
                        }
                    }
                }
            }
            focusedChildIndex = childIndex
        }
        return super.focusSearch(focused, direction)
    }


    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event?.action == KeyEvent.ACTION_DOWN) {
            val currentRepeatCount = event.repeatCount

        }
        return super.dispatchKeyEvent(event)
    }
}
