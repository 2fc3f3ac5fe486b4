/*
 * Holds a count between 0 and max, changed by the d-pad's left and right or by where a touch falls
 * along the track, and draws it as a line filled up to a knob. Every change from input goes
 * through change, which clamps it and calls onChange only when the count really differs. Setting
 * max or value directly only redraws and never calls onChange.
 */
package servicecards

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import tv.zaltato.android.R

/** A count from 0 to [max], set by the remote's left and right or by touch. */
class SliderView(context: Context) : View(context) {

    var max = 0
        set(value) {
            field = value
            invalidate()
        }

    var value = 0
        set(value) {
            field = value
            invalidate()
        }

    var onChange: ((Int) -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    init {
        isFocusable = true
    }

    /**
     * Clamping keeps presses at the ends silent: with max 3 and value 3, right asks for 4, which
     * clamps to 3, equals the value, and calls nothing.
     */
    private fun change(to: Int) {
        val count = to.coerceIn(0, max)
        if (count != value) {
            value = count
            onChange?.invoke(count)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> change(value - 1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> change(value + 1)
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val pad = 16 * density
        // Maps the touch's x inside 16 dp of padding on each side onto 0..max. At density 1, width
        // 332 leaves a 300 px track, and x 166 with max 4 gives 150 / 300 × 4 = 2. Touches in the
        // padding clamp to the ends.
        if (max > 0 && width > 2 * pad) change(((event.x - pad) / (width - 2 * pad) * max).roundToInt())
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val pad = 16 * density
        val y = height / 2f
        val x = pad + if (max > 0) (width - 2 * pad) * value / max else 0f
        paint.strokeWidth = 4 * density
        paint.color = ContextCompat.getColor(context, R.color.blue_grey_900)
        canvas.drawLine(pad, y, width - pad, y, paint)
        paint.color = ContextCompat.getColor(context, if (isFocused) R.color.hover_light else R.color.cyan_700)
        canvas.drawLine(pad, y, x, y, paint)
        canvas.drawCircle(x, y, (if (isFocused) 10 else 8) * density, paint)
    }
}
