/*
 * Draws the seven short weekday names of the default locale, Monday first, as a centered column
 * with one label per eighth of the view height, in half-transparent white condensed text.
 */
package tv.zaltato.cabinet.devices.stat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import java.text.DateFormatSymbols
import kotlin.math.roundToInt

class StatDaysView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        color = Color.WHITE
        // 127.5 rounds to 128, about half of full opacity.
        alpha = 127.5.roundToInt()
        textSize = 12 * resources.displayMetrics.density
    }

    // Week starts on Monday: the first entry (Sunday) is moved to the end.
    val days = DateFormatSymbols().shortWeekdays
        .filter { it.isNotEmpty() }
        .toMutableList().also {
            it.add(it[0])
            it.removeAt(0)
        }
        .map { day -> day.replaceFirstChar { it.titlecase() } }.toTypedArray()

    override fun onDraw(canvas: Canvas) {
        // Rows are an eighth of the height, so the seven labels leave the last eighth empty. Each
        // baseline sits 4dp above the bottom of its row: a height of 400px gives baselines at 50,
        // 100 … 350, each minus 4dp.
        val min = height / 8.0f
        var y = min - 4 * resources.displayMetrics.density
        days.forEach { day ->
            canvas.drawText(day, (width - textPaint.measureText(day)) / 2, y, textPaint)
            y += min
        }
    }
}
