/*
 * A vertical list that scrolls so the focused item sits in its vertical middle, and steers D-pad
 * focus between neighbouring adapter positions. A CenteringDecoration is attached at construction.
 * UP never takes focus out of the list, and focus entering from below or from the left goes to the
 * last item when the list is at its end, or otherwise to the item under the list's centre point.
 */
package tv.zaltato.android.ui.catchUp2.filter

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import decoration.CenteringCallback
import decoration.CenteringDecoration

class FilterVerticalRecycler(
    context: Context,
    attrs: AttributeSet?
) : RecyclerView(context, attrs) {


    init {
        layoutManager = object : LinearLayoutManager(getContext(), VERTICAL, false) {

            override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {

                val now = System.currentTimeMillis()
                val step = now - System.currentTimeMillis()

                // Scroll so that the child ends up vertically centered in the list
                val delta = getDecoratedTop(child) - (parent.height - getDecoratedMeasuredHeight(child)) / 2


                // Example: list height 600, child height 100, child top 400 gives delta 400 - (600
                // - 100) / 2 = 150, so the list scrolls down 150 and the child's top lands at 250.
                if (delta != 0) {
                    if (immediate) {
                        parent.scrollBy(0, delta)
                    } else {
                        parent.smoothScrollBy(0, delta, LinearInterpolator(), 100)
                    }
                    return true
                }
                return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
            }
        }

        addItemDecoration(CenteringDecoration(getContext(), CenteringCallback(this)))
    }


    override fun focusSearch(focused: View?, direction: Int): View? {

        if (focused == null) {
            return super.focusSearch(focused, direction)
        }


        return when (direction) {

            FOCUS_DOWN -> {
                val position = getChildAdapterPosition(focused)
                // With 5 items, positions 0 to 3 have a next item; position 4, or a view without a
                // position, uses the default search.
                val hasNextPosition = position >= 0 && position < (adapter?.run{itemCount - 1} ?: 0)
                if (hasNextPosition) {
                    val nextView = this.findViewHolderForAdapterPosition(position + 1)?.itemView
                    // When the next item is not bound, this is null and focus stays put.
                    nextView
                } else {
                    super.focusSearch(focused, direction)
                }
            }

            FOCUS_UP -> {
                val currentPosition = getChildAdapterPosition(focused)
                // Position 0 or an unbound view returns null, so an upward move never leaves this
                // list.
                when {
                    currentPosition > 0 ->
                        this.findViewHolderForAdapterPosition(currentPosition - 1)?.itemView
                    else ->
                        null
                }
            }

            else -> {
                super.focusSearch(focused, direction)
            }
        }
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if (direction == FOCUS_UP || direction == FOCUS_RIGHT) {
            // When the adapter is empty, both this and itemCount - 1 are -1; no holder is found,
            // and the default request handles it.
            val currentPosition = (this@FilterVerticalRecycler.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
            if (currentPosition == (adapter?.itemCount ?: 0) - 1) {
                // Если текущий элемент является последним, фокусируем его сразу
                this@FilterVerticalRecycler.findViewHolderForAdapterPosition(currentPosition)?.itemView?.run {
                    requestFocus()
                    return true
                }
            } else {
                // Если текущий элемент не является последним, используем метод findChildViewUnder
                val underView = this@FilterVerticalRecycler.findChildViewUnder(width / 2f, height / 2f)
                // If no child sits at the centre point, this falls through to the default request.
                underView?.run {
                    requestFocus()
                    return true
                }
            }
        }
        return super.requestFocus(direction, previouslyFocusedRect)
    }
}
