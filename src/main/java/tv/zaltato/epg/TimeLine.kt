/*
 * Draws a two-hour time ruler. It starts at the hour at or before startTime and walks in 15-minute
 * steps, placing each tick by its offset from startTime. Hour ticks get a time label at full
 * opacity, while half and quarter hours get shorter half-opacity ticks. A visible midnight gets a
 * full-height line with the previous and new dates on either side; otherwise the start date is
 * shown at the left. Setting startTime redraws the view, and text size follows the view height.
 */
package tv.zaltato.epg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import dagger.hilt.android.AndroidEntryPoint

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import com.google.android.material.color.MaterialColors

import tv.zaltato.android.R

@AndroidEntryPoint
class TimeLine(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * The formatters are created lazily on first draw, using the default locale at that moment.
     */
    private val dateFormat = lazy { SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()) }
    private val timeFormat = lazy { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    private val date get() = dateFormat.value
    private val time get() = timeFormat.value
    var startTime = System.currentTimeMillis()
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    // Visible time span: two hours
    private val windowMillis = 3600 * 2 * 1000
    private var textHeight = 0
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        color = MaterialColors.getColor(context, R.attr.colorMain, 0)
        strokeWidth = resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Pixels per millisecond. With a width of 1200 px this is 1200 / 7,200,000, so each
        // 15-minute step spans 150 px.
        val da = width / windowMillis.toFloat()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = startTime
        // Truncating to the hour can put the first tick left of the view. For startTime 10:20 in
        // that example, the 10:00 tick lands at dx = -200 px and its label is still drawn, partly
        // off screen.
        calendar[Calendar.MILLISECOND] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MINUTE] = 0
        var dayPosition = -1f
        var dayTime = -1L
        var dx = 0f
        val p = linePaint
        // dx is computed inside the loop, so the first step past the right edge is skipped by the
        // check below and then ends the loop.
        while (dx < width) {
            dx = (calendar.timeInMillis - startTime) * da
            if (dx <= width) {
                var y: Float
                when (calendar[Calendar.MINUTE]) {
                    0 -> {
                        p.alpha = 255
                        val textY = height - height / 2.5f
                        y = textY
                        // Midnight: the tick spans the full height and splits the date labels
                        if (calendar[Calendar.HOUR_OF_DAY] == 0) {
                            dayPosition = dx
                            dayTime = calendar.timeInMillis
                            y = 0f
                        }
                        canvas.drawText(
                            time.format(calendar.time),
                            dx + resources.displayMetrics.density * 8,
                            textY + textHeight,
                            p
                        )
                    }

                    30 -> {
                        p.alpha = 128
                        y = height - height / 5f
                    }

                    else -> {
                        p.alpha = 128
                        y = height - height / 8f
                    }
                }
                canvas.drawLine(dx, y, dx, height.toFloat(), p)
            }
            calendar.add(Calendar.MINUTE, 15)
        }
        p.alpha = 255
        // A midnight exactly at the left edge (dx = 0) falls through to the single start-date
        // label.
        if (dayPosition > 0) {
            val pad = resources.displayMetrics.density * 8
            // One millisecond before midnight is still the previous day, which gives the date that
            // ends at the line.
            val text = date.format(dayTime - 1).replaceFirstChar { it.titlecase(Locale.getDefault()) }
            val left = dayPosition - pad
            val w = p.measureText(text)
            // When the left edge lacks room, the label is right-aligned to end one pad before the
            // midnight line, even if it runs off screen. Otherwise it sits at the left padding.
            val x = if (left < pad + w) left - w else pad
            canvas.drawText(text, x, height / 2.5f, p)
            canvas.drawText(date.format(dayTime).replaceFirstChar { it.titlecase(Locale.getDefault()) }, dayPosition + pad, height / 2.5f, p)
        } else {
            canvas.drawText(
                date.format(startTime).replaceFirstChar { it.titlecase(Locale.getDefault()) },
                resources.displayMetrics.density * 8, height / 2.5f, p
            )
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero height is skipped. textHeight is the pixel height of a digit and is used to place
        // hour labels below the top of their ticks.
        if (h > 0) {
            linePaint.textSize = h / 3.5f
            val rect = Rect()
            linePaint.getTextBounds("0", 0, 1, rect)
            textHeight = rect.height()
        }
    }
}
