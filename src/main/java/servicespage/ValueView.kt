/*
 * Draws a number right-aligned inside a slot as wide as changMask, then a smaller label, for
 * subclasses that supply format and changMask. The measured width is the mask plus the label, so
 * it changes only through setText, which is why that method alone requests layout. setCurrentValue
 * and setTextColor only redraw. With hideWhen0 set, a zero value makes the view invisible while it
 * keeps its space.
 */
package servicespage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View

/** Base of the cabinet's sliders. */
typealias SliderBase = View

/** The unit a slider's labels count in. */
enum class MeasureUnit { DAY, WEEK }

/**
 * A value with its label: the formatted value, then the label in smaller type. The value's width is
 * that of [changMask], so the label stays put while the value changes.
 */
abstract class ValueView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        textSize = 20 * resources.displayMetrics.density
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        textSize = 14 * resources.displayMetrics.density
    }
    private var label = ""
    private var value = 0
    private var hideWhen0 = false
    var gravity = Gravity.LEFT
        set(value) {
            field = value
            invalidate()
        }

    abstract fun format(value: Int): String
    abstract val changMask: String

    fun setText(text: String) {
        label = text
        requestLayout()
        invalidate()
    }

    fun setCurrentValue(value: Int) {
        this.value = value
        visibility = if (hideWhen0 && value == 0) INVISIBLE else VISIBLE
        invalidate()
    }

    fun setHideWhen0(hide: Boolean) {
        hideWhen0 = hide
        setCurrentValue(value)
    }

    fun setTextColor(color: Int) {
        textPaint.color = color
        labelPaint.color = color
        invalidate()
    }

    private fun contentWidth() = textPaint.measureText(changMask) + labelPaint.measureText(" $label")

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = textPaint.fontMetrics.let { it.descent - it.ascent }
        setMeasuredDimension(
            resolveSize((contentWidth() + paddingLeft + paddingRight).toInt(), widthMeasureSpec),
            resolveSize((height + paddingTop + paddingBottom).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val text = format(value)
        // Only RIGHT gravity pushes the whole content against the right padding. Any other
        // horizontal gravity draws from the left padding.
        val x = if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT) width - paddingRight - contentWidth() else paddingLeft.toFloat()
        val baseline = paddingTop - textPaint.fontMetrics.ascent
        // The value ends where the mask's width ends. With a 60 px mask and 24 px text, the text
        // starts at x + 36, so shorter values grow leftward and the label after them never moves.
        canvas.drawText(text, x + textPaint.measureText(changMask) - textPaint.measureText(text), baseline, textPaint)
        canvas.drawText(" $label", x + textPaint.measureText(changMask), baseline, labelPaint)
    }
}
