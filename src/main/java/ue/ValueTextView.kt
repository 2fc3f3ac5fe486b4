package ue

import android.content.Context
import android.graphics.Canvas
import android.text.TextPaint
import android.util.AttributeSet
import android.view.Gravity
import android.view.View

/**
 * A number and its label on one line ("123 грн", "15%"). Subclasses format the number; the width is
 * measured on [changMask], the widest text the number takes, so the view keeps its size as the
 * value changes. With [hideWhen0] a value of 0 draws nothing.
 */
abstract class ValueTextView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply { textSize = 16f * context.resources.displayMetrics.density }

    /** The label drawn after the number. */
    var text: String = ""
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    var currentValue: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    var hideWhen0 = false
    var gravity = Gravity.LEFT

    abstract fun formatValue(v: Int): String
    abstract val changMask: String

    fun setTextColor(color: Int) {
        paint.color = color
        invalidate()
    }

    private fun line(value: String) = if (text.isEmpty()) value else "$value $text"

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val fm = paint.fontMetrics
        setMeasuredDimension(
            resolveSize((paint.measureText(line(changMask)) + paddingLeft + paddingRight).toInt(), widthMeasureSpec),
            resolveSize((fm.descent - fm.ascent + paddingTop + paddingBottom).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (hideWhen0 && currentValue == 0) return
        val s = line(formatValue(currentValue))
        val w = paint.measureText(s)
        val x = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.RIGHT, Gravity.END -> width - paddingRight - w
            Gravity.CENTER_HORIZONTAL -> (width - w) / 2f
            else -> paddingLeft.toFloat()
        }
        canvas.drawText(s, x, paddingTop - paint.fontMetrics.ascent, paint)
    }
}
