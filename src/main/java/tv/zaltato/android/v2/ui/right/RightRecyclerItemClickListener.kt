/*
 * Turns touches on a RecyclerView into per-item down, up and click callbacks. On each down it
 * finds the child under the finger and remembers its view and position. The matching up is
 * reported to that same child. Every event is also fed to a GestureDetector, and when it reports a
 * tap, the child under the event is clicked and reported.
 */
package tv.zaltato.android.v2.ui.right

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Класс `RecyclerItemClickListener` отслеживает не только клики, реализовано:
 *
 *  * клики
 *  * выбор
 *  * наведение
 */

class RightRecyclerItemClickListener(context: Context, val listener: OnItemClickListener) : RecyclerView.OnItemTouchListener {
    private val mGestureDetector: GestureDetector
    /**
     * View and adapter position from the last down, cleared on every new down. The position stays
     * -1 when the touch missed every item.
     */
    private var mDownView: View? = null
    private var mDownPosition = -1

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN) {
            mDownView = null
            mDownPosition = -1

            val childView = rv.findChildViewUnder(e.x, e.y)

            if (childView != null) {
                val childPosition = rv.getChildAdapterPosition(childView)

                if (childPosition >= 0) {
                    mDownView = childView
                    mDownPosition = childPosition
                    listener.onDown(childView, childPosition)
                }
            }
        }

        // Палец отпущен
        if (e.action == MotionEvent.ACTION_UP && mDownView != null && mDownPosition >= 0) {
            // The up goes to the item that received the down, even if the finger has since moved
            // off it.
            listener.onUp(mDownView!!, mDownPosition)
        }

        // Если произошел щелчок
        if (mGestureDetector.onTouchEvent(e)) {
            // The click target is looked up again at the up coordinates, so it can differ from the
            // down item.
            val childView: View? = rv.findChildViewUnder(e.x, e.y)

            if (childView != null) {
                val childPosition: Int = rv.getChildAdapterPosition(childView)

                if (childPosition >= 0) {
                    childView.performClick() // Вызываем клик у вида
                    listener.onClick(childView, childPosition)
                }
            }

            // Returning true makes RecyclerView intercept the gesture, and the following events go
            // to the empty onTouchEvent.
            return true
        }

        return false
    }

    // Игнорируем
    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) { }
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) { }

    interface OnItemClickListener {
        fun onClick(view: View, position: Int)
        fun onDown(view: View, position: Int)
        fun onUp(view: View, position: Int)
    }

    /**
     * The detector's only override claims single taps, and that is what makes onTouchEvent return
     * true on a tap.
     */
    init {
        // Определить, когда был совершен однократный щелчок
        mGestureDetector =
            GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapUp(e: MotionEvent?): Boolean {
                    // Возвращаем true, так как мы можем обработать действие
                    return true
                }
            })
    }
}
