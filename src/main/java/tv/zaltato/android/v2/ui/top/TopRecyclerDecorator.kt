/*
 * Adds horizontal gaps around TopRecyclerView items: 8 dp between neighbours, and half the width
 * left beside one item before the first and after the last item, so either end item can sit
 * centred.
 */
package tv.zaltato.android.v2.ui.top

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class TopRecyclerDecorator(val mDp: Float, private val itemW: Float): RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)

        when {
            position == 0 -> {
                // With parent width 1920 and itemW 400, the padding is 760.
                outRect.left = ((parent.width - itemW) / 2).toInt()
                outRect.right = (8f * mDp).toInt()
            }
            // With a single item, the first branch matches, so its right side gets only 8 dp.
            position == state.itemCount - 1 -> {
                outRect.left = (8f * mDp).toInt()
                outRect.right = ((parent.width - itemW) / 2).toInt()
            }
            else -> {
                outRect.left = (8f * mDp).toInt()
                outRect.right = (8f * mDp).toInt()
            }
        }
    }
}
