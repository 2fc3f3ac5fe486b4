/*
 * Gives every item of a row, the last one too, an 8 dp right offset, which is 16 px at density 2.
 */
package decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** 8 dp after each item of a row. */
class RowDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.right = (8 * view.resources.displayMetrics.density).toInt()
    }
}
