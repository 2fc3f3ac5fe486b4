package listeners

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import tv.zaltato.cabinet.devices.DevicesSlider
import tv.zaltato.cabinet.services.ServicesSlider

/**
 * A slider's touch: a tap clicks it, a drag sets its value at the finger (kind 0: the nearer end
 * of the devices' time range, kind 1: the services' period).
 */
class VolumeGestureListener(private val kind: Int, private val view: View) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent) = true

    override fun onSingleTapUp(e: MotionEvent) = view.performClick()

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        when (kind) {
            0 -> (view as DevicesSlider).run {
                val minutes = e2.x / width.coerceAtLeast(1) * 24 * 60
                if (kotlin.math.abs(minutes - valueFrom) <= kotlin.math.abs(minutes - valueTo)) valueFrom = minutes else valueTo = minutes
            }
            else -> (view as ServicesSlider).run { applyDuration(positionToValue(e2.x)) }
        }
        return true
    }
}
