package forms

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Touch listener of SwitchWithPreCheck: it keeps the switch's own touch handling (dragging the
 * thumb) away from it; a tap still clicks, and the click goes through setChecked and its pre-check.
 */
class TouchBlocker private constructor() : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) v.performClick()
        return true
    }

    companion object {
        val instance = TouchBlocker()
    }
}
