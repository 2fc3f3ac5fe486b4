/*
 * Turns a single tap on a channel row into a callback carrying that row's channel id. The gesture
 * detector reports true only when a single tap completes; in that case the row under the touch
 * must be a ChannelListItem, and the event is then consumed.
 */
package tv.zaltato.android.v2.ui.left

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class ChannelListItemClickListener(context: Context, listener: OnItemClickListener) : RecyclerView.OnItemTouchListener {

    val listener: OnItemClickListener
    private val mGestureDetector: GestureDetector

    interface OnItemClickListener {
        fun onClick(channelId: Int)
    }

    init {
        this.listener = listener
        mGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return true
            }
        })
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val childView = rv.findChildViewUnder(e.x, e.y)
        // Any other event, or a tap outside a ChannelListItem, returns false, so the RecyclerView
        // handles it normally.
        return if ((childView is ChannelListItem) && mGestureDetector.onTouchEvent(e)) {
            listener.onClick(childView.channelID)
            true
        } else false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
