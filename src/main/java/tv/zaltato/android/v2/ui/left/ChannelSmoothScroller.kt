package tv.zaltato.android.v2.ui.left

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller

/**
 * Smooth scroll of the channel list that brings the item at [position] to [offset] pixels below the
 * list's top, where the focus bar is ([barOffset]).
 */
class ChannelSmoothScroller(
    private val list: ChannelList,
    private val position: Int,
    private val offset: Int,
    context: Context,
    private val barOffset: Int
) : LinearSmoothScroller(context) {

    override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
        return boxStart + offset - viewStart
    }

    /**
     * 25 ms per inch, the framework default, so a move of a few rows stays short.
     */
    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        return 25f / displayMetrics.densityDpi
    }
}
