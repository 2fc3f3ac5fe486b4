package tv.zaltato.android.v2.ui.right

import android.content.Context
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * Linear layout manager of the right panel's poster lists and card rows. smoothScrollToPosition
 * runs at a fixed speed of millisecondsPerInch (150 in the rows: slower than the default 25).
 */
class RightLinearLayoutManager(
    context: Context,
    orientation: Int,
    reverseLayout: Boolean,
    private val millisecondsPerInch: Float
) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                return millisecondsPerInch / displayMetrics.densityDpi
            }
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }
}
