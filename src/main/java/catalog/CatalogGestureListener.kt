package catalog

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

/** Claims vertical drags over the catalogue; sideways ones stay with its row. */
class CatalogGestureListener : GestureDetector.SimpleOnGestureListener() {
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) = abs(distanceY) > abs(distanceX)
}
