package focus

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import decoration.FocusHighlightDecoration

/** A catalogue row's decoration: 8 dp between cells, and the row's focus frame on its focused cell. */
class RowSpacingDecoration(background: FocusHighlightDrawable) : FocusHighlightDecoration(background) {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) > 0) outRect.left = (8 * parent.resources.displayMetrics.density).toInt()
    }
}
