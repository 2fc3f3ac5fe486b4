/*
 * A LinearSmoothScroller whose calculateDtToFit adds a snap mode, SNAP_TO_OFFSET, that places the
 * target view's start offset pixels past the box start. The start, any and end modes keep their
 * standard meanings, and any other value throws.
 */
package tv.zaltato.android.v2.ui.left

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

open class LeftScroller(context: Context?, val offset: Int = 0) : LinearSmoothScroller(context) {
    override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int,
                                  boxEnd: Int, snapPreference: Int
    ): Int {
        if (snapPreference == SNAP_TO_OFFSET) {
            // Example: boxStart 0, offset 48, viewStart 200 gives -152, leaving the view 48px from
            // the start.
            return boxStart + offset - viewStart
        }
        if (snapPreference == SNAP_TO_START) {
            return boxStart - viewStart
        }
        if (snapPreference == SNAP_TO_ANY) {
            // Scrolls only when the view sticks out of the box: for box 0..500 and view 450..550,
            // dtStart is -450 (not positive), so the result is dtEnd, -50.
            val dtStart = boxStart - viewStart
            if (dtStart > 0) {
                return dtStart
            }
            val dtEnd = boxEnd - viewEnd
            if (dtEnd < 0) {
                return dtEnd
            }
            return 0
        }
        if (snapPreference == SNAP_TO_END) {
            return boxEnd - viewEnd
        }
        throw IllegalArgumentException("snap preference should be one of the"
                + " constants defined in SmoothScroller, starting with SNAP_")
    }

    companion object {
        const val SNAP_TO_OFFSET = -2
    }
}
