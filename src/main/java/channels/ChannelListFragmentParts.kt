package channels

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.animation.Interpolator
import androidx.recyclerview.widget.RecyclerView
import filterrows.RowLayoutHelper

/** How the channel list scrolls: the row's scroll duration times [scale]. */
class ChannelListFragmentDecoration(context: Context, scale: Float, interpolator: Interpolator?, offset: Int) : RowLayoutHelper(context) {
    override val scrollDuration = (super.scrollDuration * scale).toInt()
}

/** Hands the channel list's touches to [listener]'s gesture detector; the rows keep them. */
class ChannelListFragmentItemTouch(context: Context, listener: GestureDetector.OnGestureListener) : RecyclerView.SimpleOnItemTouchListener() {
    private val detector = GestureDetector(context, listener)

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        detector.onTouchEvent(e)
        return false
    }
}
