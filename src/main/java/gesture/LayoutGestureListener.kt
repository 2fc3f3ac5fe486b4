package gesture

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/** Touch on an interface layout: a tap clicks it, a long press long-clicks it. */
class LayoutGestureListener(private val layout: View) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent) = true

    override fun onSingleTapUp(e: MotionEvent) = layout.performClick()

    override fun onLongPress(e: MotionEvent) {
        layout.performLongClick()
    }
}
