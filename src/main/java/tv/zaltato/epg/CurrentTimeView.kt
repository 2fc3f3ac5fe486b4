/*
 * Draws a clock as HH:mm, with a colon that blinks on even seconds, and a date line above it, in
 * the theme's main colour. onSizeChanged derives the text size and digit height from the view's
 * height. While the view is visible, a coroutine in the view tree's lifecycle scope invalidates it
 * every second. That coroutine is cancelled when the view is hidden or detached.
 */
package tv.zaltato.epg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.findViewTreeLifecycleOwner
import base.BaseView
import com.google.android.material.color.MaterialColors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.zaltato.android.R

class CurrentTimeView(context: Context, attrs: AttributeSet?) : BaseView(context, attrs, 1) {
    private val paint: Paint
    private var textHeight = 0
    private val timeFormat = lazy { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    private val dateFormat = lazy { SimpleDateFormat("EEE, d MMMM", Locale.getDefault()) }
    private val time
        get() = timeFormat.value
    private val date
        get() = dateFormat.value
    private var job: Job? = null

    init {
        // Falls back to 0 when the theme lacks the attribute.
        val color = MaterialColors.getColor(context, R.attr.colorMain, 0)
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
            this.color = color
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val oldHeight = height
        val displayDensity = resources.displayMetrics.density

        val calendar = Calendar.getInstance()
        // Zero-pads to two digits, so 7 becomes "07".
        val hours = calendar.get(Calendar.HOUR_OF_DAY).let { if (it < 10) "0$it" else it.toString() }
        val minutes = calendar.get(Calendar.MINUTE).let { if (it < 10) "0$it" else it.toString() }
        val seconds = calendar.get(Calendar.SECOND)
        // With height 100 and a digit height of 20, the time baseline is 100 - 40 + 20 = 80, while
        // the date sits at 100 / 2.5 = 40.
        val timeHeight = height - height / 2.5f + textHeight
        val centerX = width / 2f
        val divider = ":"
        val dividerWidth = paint.measureText(divider)

        // Drawn only on even seconds, so with one redraw per second the colon blinks.
        if (seconds % 2 == 0) {
            canvas.drawText(divider, centerX - dividerWidth / 2, timeHeight, paint)
        }
        // The hours end one divider width left of centre and the minutes start one divider width
        // right, which leaves room for the centred colon.
        canvas.drawText(hours, centerX - paint.measureText(hours) - dividerWidth, timeHeight, paint)
        canvas.drawText(minutes, centerX + dividerWidth, timeHeight, paint)

        val currentDate = date.format(System.currentTimeMillis())
        canvas.drawText(
            currentDate,
            (width - paint.measureText(currentDate)) / 2,
            oldHeight / 2.5f,
            paint
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (h > 0) {
            // A height of 70 gives 20 px text; textHeight is the measured height of the digit "0".
            paint.textSize = h / 3.5f
            val bounds = Rect()
            paint.getTextBounds("0", 0, 1, bounds)
            textHeight = bounds.height()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        job?.cancel()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // The old loop is cancelled first, so two loops never run at once; without a lifecycle
        // owner, job stays null and the clock stops updating.
        job?.cancel()
        if (isVisible) {
            job = findViewTreeLifecycleOwner()?.lifecycle?.let {
                it.coroutineScope.launch {
                    // Redraws every second so the clock and its blinking separator stay current
                    while (true) {
                        invalidate()
                        delay(1000L)
                    }
                }
            }
        }
    }
}
