/*
 * Draws a two-hour time strip: the background is shaded by day, a divider line and both dates
 * appear where midnight falls inside the window, and quarter-hour ticks carry hour labels. Callers
 * set reverse and time; the time setter clamps against now and invalidates only on a real change.
 * Forward, the strip runs from time to two hours later; reversed, it ends at time. Segments on
 * today's date use bg800, other days bg900.
 */
package tv.zaltato.android.ui.left.list

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import appcore.AppConfig
import java.text.SimpleDateFormat
import java.util.Calendar
import tv.zaltato.android.R
import util.cropEnd

class ChannelListTimeHeader(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var time: Long = 0L
        set(value) {
            // the time never goes past the current moment in the scroll direction
            val now = System.currentTimeMillis()
            // For example, with reverse false a value one minute in the past becomes now; with
            // reverse true a future value does.
            val newTime = if ((reverse && value > now) ||
                (!reverse && value < now)
            ) {
                now
            } else {
                value
            }
            if (field != newTime) {
                field = newTime
                invalidate()
            }
        }
    var reverse = false

    /**
     * Span of the full view width; every x position scales against it.
     */
    private val maxTime = 2 * 3600000L // two hours in msec
    private val density = resources.displayMetrics.density
    private val dateFormatter = SimpleDateFormat("EEEE, dd MMM", AppConfig.getLocale())
    private val timeFormatter = SimpleDateFormat("HH:mm", AppConfig.getLocale())
    private val bgColor800 = context.resolveColor(R.attr.themeBg800)
    private val bgColor900 = context.resolveColor(R.attr.themeBg900)
    private val textColor = context.resolveColor(R.attr.colorText)
    private val rect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        textSize = 14 * density
    }
    private val textHeight = Rect().apply { paint.getTextBounds("0", 0, 1, this) }.height()

    init {
        paint.strokeWidth = density
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Setting the colour also replaces the alpha left lowered by the previous draw's tick
        // loop.
        paint.color = textColor

        // Pixels per millisecond: a 720 px width gives 0.0001, so 15-minute ticks sit 90 px apart.
        val scrollStep = width.toFloat() / maxTime
        // Today's day of year; a segment on this day gets bg800, any other day bg900.
        val toColor = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

        val calendar = Calendar.getInstance()
        // Day at the far end of the window: two hours after time, or two hours before it when
        // reversed.
        calendar.timeInMillis = if (reverse) time - maxTime else time + maxTime
        val fromColor = calendar.get(Calendar.DAY_OF_YEAR)

        var dateSwitch = 0L
        // Forward, the day boundary is the midnight starting the far-end day.
        if (!reverse) {
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            dateSwitch = calendar.timeInMillis
        }

        calendar.timeInMillis = time
        val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)

        // Reversed, it is the midnight starting the day of time, which lies inside the window.
        if (reverse) {
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            dateSwitch = calendar.timeInMillis
        }

        // Only DAY_OF_YEAR is compared; when the two ends differ, the strip splits at midnight.
        if (dayOfYear != fromColor) {
            // Example: forward, time 23:00 and width 720 px put midnight at 3,600,000 × 0.0001 =
            // 360 px.
            val xOfSwitch = if (reverse) {
                width - (time - dateSwitch) * scrollStep
            } else {
                (dateSwitch - time) * scrollStep
            }

            val dateFrom = dateFormatter.format(time)
            val dateFromCropped = dateFrom.cropEnd
            val dateTo = dateFormatter.format(if (reverse) time - maxTime else time + maxTime)
            val dateToCropped = dateTo.cropEnd

            val yCoord = textHeight + 8 * density
            var xCoordFrom = xOfSwitch + 8 * density
            var xCoordTo = xOfSwitch + 8 * density
            // The earlier day's label sits left of the divider: if it plus 16 dp is wider than
            // that space, it ends 8 dp before the line and can run past the left edge; otherwise
            // it starts 8 dp from the left.
            if (reverse) {
                if (paint.measureText(dateToCropped) + 16 * density > xOfSwitch) {
                    xCoordTo = xOfSwitch - 8 * density - paint.measureText(dateToCropped)
                } else {
                    xCoordTo = 8 * density
                }
            } else {
                if (paint.measureText(dateFromCropped) + 16 * density > xOfSwitch) {
                    xCoordFrom = xOfSwitch - 8 * density - paint.measureText(dateFromCropped)
                } else {
                    xCoordFrom = 8 * density
                }
            }

            // Each side of the divider takes the colour of the day it shows.
            if (reverse) {
                rect.set(0f, 0f, xOfSwitch, height.toFloat())
                paint.color = if (toColor == fromColor) bgColor800 else bgColor900
                canvas.drawRect(rect, paint)

                rect.set(xOfSwitch, 0f, width.toFloat(), height.toFloat())
                paint.color = if (toColor == dayOfYear) bgColor800 else bgColor900
                canvas.drawRect(rect, paint)
            } else {
                rect.set(0f, 0f, xOfSwitch, height.toFloat())
                paint.color = if (toColor == dayOfYear) bgColor800 else bgColor900
                canvas.drawRect(rect, paint)

                rect.set(xOfSwitch, 0f, width.toFloat(), height.toFloat())
                paint.color = if (toColor == fromColor) bgColor800 else bgColor900
                canvas.drawRect(rect, paint)
            }

            paint.color = textColor
            canvas.drawLine(xOfSwitch, 0f, xOfSwitch, height.toFloat(), paint)
            canvas.drawText(dateFromCropped, xCoordFrom, yCoord, paint)
            canvas.drawText(dateToCropped, xCoordTo, yCoord, paint)
        } else {
            rect.set(0f, 0f, width.toFloat(), height.toFloat())
            paint.color = if (toColor == dayOfYear) bgColor800 else bgColor900
            canvas.drawRect(rect, paint)
            paint.color = textColor

            canvas.drawText(
                dateFormatter.format(time).cropEnd,
                8 * density,
                textHeight + 8 * density,
                paint
            )
        }

        // Ticks start at the full hour at or before the window start, so the first may lie at
        // negative x.
        calendar.timeInMillis = if (reverse) time - maxTime else time
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MINUTE, 0)

        // ticks every 15 minutes: full height with a label on the hour, shorter ones in between
        val modifiedTime = if (reverse) time - maxTime else time
        val maxHeight = textHeight + 8 * density
        // As a do-while, the last tick drawn is the first past the right edge.
        do {
            val xCoord = (calendar.timeInMillis - modifiedTime) * scrollStep
            val lineHeight: Float
            // Minutes here are only 0, 15, 30 or 45, so this matches the hour tick alone, the only
            // one labelled and fully opaque.
            if (calendar.get(Calendar.MINUTE) % 60 == 0) {
                lineHeight = maxHeight
                paint.alpha = 255
                canvas.drawText(
                    timeFormatter.format(calendar.time),
                    xCoord + 6 * density,
                    height - 8 * density,
                    paint
                )
            } else if (calendar.get(Calendar.MINUTE) % 30 == 0) {
                lineHeight = maxHeight / 2
                paint.alpha = 128
            } else {
                lineHeight = maxHeight / 4
                paint.alpha = 128
            }
            canvas.drawLine(xCoord, height - lineHeight, xCoord, height.toFloat(), paint)
            calendar.add(Calendar.MINUTE, 15)
        } while (xCoord <= width)
    }

    /**
     * Returns the resolved attribute's raw data, which is the colour when the theme attribute
     * holds one.
     */
    private fun Context.resolveColor(attr: Int): Int {
        val value = TypedValue()
        theme.resolveAttribute(attr, value, true)
        return value.data
    }

}
