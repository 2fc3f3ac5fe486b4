/*
 * Draws the current time as zero-padded 24-hour hours and minutes around a colon that blinks once
 * per second. onSizeChanged derives the text size and baseline from the view height, and onDraw
 * reads the clock on every draw. A Timer that exists only while the view is visible flips
 * colonVisible and requests a redraw from its own thread.
 */
package tv.zaltato.android.ui.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt

class ButtonAppBarTimeView : View {
    constructor(context: Context, attributes: AttributeSet?) : super(context, attributes)

    var paint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        // 70% opacity: 255 × 0.7 = 178.5, rounded to 179.
        alpha = (255f * .7f).roundToInt()
        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    }

    var timer: Timer? = null
    var tickTask: TimerTask? = null

    var baselineY: Float = 0f

    val bounds: RectF = RectF()

    var colonVisible = true

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val currentDate = Calendar.getInstance()

        val hours = String.format("%02d", currentDate.get(Calendar.HOUR_OF_DAY))
        val minutes = String.format("%02d", currentDate.get(Calendar.MINUTE))

        val centerString = ":"

        val centerWidth = paint.measureText(centerString)

        // The hours start left of the colon by the measured width of the minutes string, and the
        // minutes start right after the colon.
        val xHours = bounds.centerX() - centerWidth / 2 - paint.measureText(minutes)
        val xMinutes = bounds.centerX() + centerWidth / 2

        canvas.drawText(hours, xHours, baselineY, paint)
        canvas.drawText(minutes, xMinutes, baselineY, paint)
        if (colonVisible)
            canvas.drawText(
                centerString,
                bounds.centerX() - centerWidth / 2,
                baselineY,
                paint
            )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        paint.textSize = h / 2f

        val hBounds = Rect()

        bounds.set(0f, 0f, w.toFloat(), h.toFloat())

        paint.getTextBounds("0", 0, "0".length, hBounds)
        // Example: for h = 40 the text size is 20; if the digit 0 measures 14 px tall, the
        // baseline is (40 − 14) / 4 + 20 = 26.5.
        baselineY =
            (bounds.bottom - hBounds.height()) / 4f + (bounds.top + bounds.bottom) / 2f
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) {
            if (timer == null) {
                timer = Timer("Root_Time")
                tickTask = object : TimerTask() {
                    override fun run() {
                        colonVisible = !colonVisible
                        // postInvalidate is used because run executes on the Timer thread, not the
                        // UI thread.
                        postInvalidate()
                    }
                }
                // With a delay of 0 and a period of 1000 ms, the colon toggles at once and then
                // every second.
                timer!!.schedule(tickTask, 0, 1_000)
            }
        } else {
            // A cancelled java.util.Timer cannot schedule again, so clearing the field lets the
            // next visible state create a fresh one.
            timer?.let {
                it.cancel()
                it.purge()
            }
            timer = null
        }
    }
}
