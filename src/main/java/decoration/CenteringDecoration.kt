package decoration

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Space above the first item and below the last of a vertical list, half the list's height less
 * half the item's, so that each item can be scrolled to the list's centre.
 */
class CenteringDecoration(context: Context, private val callback: CenteringCallback) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position < 0) return
        if (view.measuredHeight == 0) {
            view.measure(
                View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
        }
        val space = ((callback.listHeight() - view.measuredHeight) / 2).coerceAtLeast(0)
        if (position == 0) outRect.top = space
        if (position == callback.itemCount() - 1) outRect.bottom = space
    }
}
