/*
 * Renders one week of playback data as a grid. There are seven day rows, each split into 24 hour
 * columns of four quarter-hour cells colored by the cell's level, with a faint line under every
 * hour and the week's date range centered in the bottom eighth. Assigning data always redraws.
 * Assigning selectId redraws only when the value changes, and a positive value dims every cell
 * whose id differs. The view's width follows its measured height, and construction obtains its
 * Hilt view component through generatedComponent.
 */
package tv.zaltato.cabinet.devices.stat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import component.ComponentSource
import dagger.hilt.android.components.ViewComponent
import dagger.hilt.android.internal.managers.ViewComponentManager
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.roundToInt
import stat.PlaybackDataModel
import ui.InternetSpeed

class StatItemView(context: Context?, attrs: AttributeSet?) : View(context, attrs), ComponentSource {

    private val fromFormatter by lazy { SimpleDateFormat("d MMM", Locale.getDefault()) }
    private val toFormatter by lazy { SimpleDateFormat("d MMM yyyy", Locale.getDefault()) }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        color = Color.WHITE
        textSize = 14 * resources.displayMetrics.density
    }
    private val rect = RectF()

    var data: PlaybackDataModel? = null
        set(value) {
            field = value
            invalidate()
        }

    var selectId = 0
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Width comes only from the height and the width spec is ignored: a height of 700px measures
     * 1000px wide.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension((h / 0.7f).roundToInt(), h)
    }

    override fun onDraw(canvas: Canvas) {
        // Without data nothing is drawn, not even the hour lines or the dates.
        val item = data ?: return

        val dp = resources.displayMetrics.density
        // There are eight equal rows, seven for the days and the last for the date text, and each
        // column is one hour wide.
        val yS = height / 8.0f
        val xS = width / 24.0f

        // One shared Paint is recolored for every cell and line, so each drawing step sets its own
        // color and alpha first.
        val textPaint = paint

        repeat(7) { day ->
            val y = yS * (day + 1)

            // A missing day leaves that row's cells blank, but its hour lines are still drawn.
            // Cells are read at indexes hour*4 to hour*4+3, which reaches 95 for the last hour.
            val dayCells = item.days?.get(day)
            // Each hour is split into four quarter-hour cells.
            repeat(24) { index ->
                val x = xS * index

                if (dayCells != null) {
                    val start = index * 4
                    val part = xS / 4

                    // A cell spans from 4dp below the row top to 2dp above the hour line. With xS
                    // at 40 each quarter is 10 wide, so hour 3 covers x 120 to 160.
                    val rect = rect.also { it.set(x, y - yS + 4 * dp, x + part, y - 2 * dp) }

                    dayCells[start]?.let {
                        // Assigning color also resets alpha, so dimming from an earlier cell does
                        // not carry over. Levels outside 0..5 draw white.
                        textPaint.color = if (it.level in 0..5) InternetSpeed.COLORS[it.level] else Color.WHITE
                        // A selectId of 0 or less means no selection, and every cell keeps its
                        // full color. Otherwise cells with a different id drop to alpha 64.
                        if (selectId > 0 && selectId != it.id)
                            textPaint.alpha = 64.0f.roundToInt()
                        canvas.drawRect(rect, textPaint)
                    }

                    // Shift the rectangle one quarter to the right for the next cell.
                    rect.left = rect.right
                    rect.right += part

                    dayCells[start + 1]?.let {
                        textPaint.color = if (it.level in 0..5) InternetSpeed.COLORS[it.level] else Color.WHITE
                        if (selectId > 0 && selectId != it.id)
                            textPaint.alpha = 64.0f.roundToInt()
                        canvas.drawRect(rect, textPaint)
                    }

                    rect.left = rect.right
                    rect.right += part

                    dayCells[start + 2]?.let {
                        textPaint.color = if (it.level in 0..5) InternetSpeed.COLORS[it.level] else Color.WHITE
                        if (selectId > 0 && selectId != it.id)
                            textPaint.alpha = 64.0f.roundToInt()
                        canvas.drawRect(rect, textPaint)
                    }

                    rect.left = rect.right
                    rect.right += part

                    dayCells[start + 3]?.let {
                        textPaint.color = if (it.level in 0..5) InternetSpeed.COLORS[it.level] else Color.WHITE
                        if (selectId > 0 && selectId != it.id)
                            textPaint.alpha = 64.0f.roundToInt()
                        canvas.drawRect(rect, textPaint)
                    }
                }

                // The hour line lies on the row's bottom edge, drawn in white at alpha 128. It is
                // inset 1dp at both ends, so neighbouring hours stay visibly apart.
                textPaint.color = Color.WHITE
                textPaint.alpha = 127.5f.roundToInt()
                canvas.drawLine(x + dp, y, x + xS - dp, y, textPaint)
            }
        }

        textPaint.color = Color.WHITE
        textPaint.alpha = 127.5f.roundToInt()

        // Six days in milliseconds after the period start.
        val end = item.start + 518400000L
        // Both ends use "d MMM", and useToFormatter adds the year to the end date only. The
        // trailing space is part of the measured width used for centering.
        val datePeriod =
            fromFormatter.format(item.start) + " - " + (if (item.useToFormatter) toFormatter.format(end) else fromFormatter.format(
                end
            )) + " "
        // The baseline is 2dp above the bottom, inside the eighth row.
        canvas.drawText(
            datePeriod,
            (width - textPaint.measureText(datePeriod)) / 2,
            height - 2 * dp,
            textPaint
        )
    }

    /**
     * Creates the ViewComponentManager on the first call and reuses it afterwards.
     */
    override fun generatedComponent(): Any {
        if (componentManager == null) {
            componentManager = ViewComponentManager(this, false)
        }
        return componentManager!!.generatedComponent()
    }

    private var componentManager: ViewComponentManager? = null

    private var injected = false

    /**
     * Kotlin runs initializers in declaration order, so componentManager and injected already hold
     * their initial values here. The cast throws if the returned component is not a ViewComponent.
     */
    init {
        if (!injected) {
            injected = true
            generatedComponent() as ViewComponent
        }
    }
}
