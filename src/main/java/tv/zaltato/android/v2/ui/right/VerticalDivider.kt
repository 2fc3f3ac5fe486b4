package tv.zaltato.android.v2.ui.right

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Divider of the horizontal poster lists and card rows: an 8dp gap between neighbouring items
 * with a 1dp vertical line in its middle, as tall as the item beside it.
 */
class VerticalDivider(context: Context) : RecyclerView.ItemDecoration() {
    private val mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics)
    private val mGap = (8 * mDp).toInt()
    private val mPaint = Paint().apply {
        color = 0xffffffff.toInt()
        alpha = (.12f * 255).toInt()
        strokeWidth = mDp
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every item but the first one of the adapter gets the gap on its leading side.
        if (parent.getChildAdapterPosition(view) > 0) {
            if (isReversed(parent)) outRect.right = mGap else outRect.left = mGap
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val reversed = isReversed(parent)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) <= 0) continue
            // The line sits in the middle of the gap, which follows the child's translation.
            val x = if (reversed) child.right + child.translationX + mGap / 2f
                    else child.left + child.translationX - mGap / 2f
            val top = child.top + child.translationY
            c.drawLine(x, top, x, top + child.height, mPaint)
        }
    }

    private fun isReversed(parent: RecyclerView): Boolean =
        (parent.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager)?.reverseLayout == true
}
