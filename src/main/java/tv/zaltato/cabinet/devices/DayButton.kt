/*
 * A focusable toggle view that draws a text label on a shape with rounded top corners, with an
 * accent line along the bottom edge and a ripple on top. Setting checked starts a 150 ms animator,
 * and each frame passes through setCheckFraction, which invalidates the view. onDraw uses that
 * fraction as the alpha of the accent background. onSizeChanged rebuilds the clip path and the
 * ripple bounds, so drawing depends on it having run after layout.
 */
package tv.zaltato.cabinet.devices

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.R
import util.ColorBlend.withAlpha
import util.colorFromAttr

class DayButton(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val accentColor = context.colorFromAttr(R.attr.colorAccent)
    private val accentBackgroundColor = context.colorFromAttr(tv.zaltato.android.R.attr.themeAccentBackground)
    private val textColor = context.colorFromAttr(tv.zaltato.android.R.attr.colorText)

    private val path = Path()
    private val textHeight: Int
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        textSize = 14 * resources.displayMetrics.density
    }

    init {
        val textBounds = Rect()
        // Measuring the digit "0" gives a height with no descender, and onDraw centres on it
        // whatever the text is; with height 40 and textHeight 10 the baseline lands at (40 + 10) /
        // 2 = 25.
        paint.getTextBounds("0", 0, 1, textBounds)
        textHeight = textBounds.height()

        // Only drawLine in onDraw uses this width, because the default fill style leaves the path
        // and the text unaffected.
        paint.strokeWidth = 4 * resources.displayMetrics.density
    }

    /**
     * The animator has no values until checked sets them, so its update cast to Float relies on
     * setFloatValues having run first.
     */
    private val animator = ValueAnimator().apply {
        addUpdateListener { setCheckFraction(it.animatedValue as Float) }
        duration = 150
    }
    /**
     * This is 0 when unchecked and 1 when checked, and it passes through the values in between
     * while the animator runs.
     */
    private var checkFraction = 0f
    /**
     * The ripple gets this view as its callback, so its animation frames reach invalidateDrawable
     * and redraw the whole button.
     */
    private val rippleDrawable = context.colorFromAttr(tv.zaltato.android.R.attr.colorRippleFocus).let { rippleColor ->
        RippleDrawable(
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(0)
                ),
                intArrayOf(
                    rippleColor,
                    rippleColor,
                    rippleColor,
                    withAlpha(0f, rippleColor)
                )
            ),
            null,
            null
        )
    }.apply { callback = this@DayButton }

    var checked = false
        set(value) {
            // Animating from the current fraction rather than from 0 or 1 means a toggle during a
            // running animation reverses smoothly. Setting the same value again does nothing.
            if (field != value) {
                field = value
                animator.run {
                    cancel()
                    setFloatValues(checkFraction, if (value) 1f else 0f)
                    start()
                }
            }
        }
    var text = ""

    init {
        isFocusable = true
    }

    private fun setCheckFraction(value: Float) {
        if (checkFraction != value) {
            checkFraction = value
            invalidate()
        }
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        rippleDrawable.state = drawableState
    }

    override fun invalidateDrawable(drawable: Drawable) = invalidate()

    /**
     * The clip keeps the background, text and ripple inside the rounded shape. The bottom line is
     * centred on y = height, so only the upper half of its stroke stays visible.
     */
    override fun onDraw(canvas: Canvas) = with(paint) {
        canvas.clipPath(path)

        // When the fraction is 0 the background is fully transparent, so the fill is skipped.
        if (checkFraction > 0) {
            color = withAlpha(checkFraction, accentBackgroundColor)
            canvas.drawPath(path, this)
        }

        color = withAlpha(0.87f, textColor)
        canvas.drawText(text, (width - measureText(text)) / 2, (height + textHeight) / 2f, this)

        color = accentColor
        canvas.drawLine(0f, height.toFloat(), width.toFloat(), height.toFloat(), this)

        rippleDrawable.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)

        rippleDrawable.setBounds(0, 0, w, h)

        // Each corner arc is drawn in a 16dp square, which gives an 8dp radius. At density 1, with
        // w = 100 and h = 40, the outline runs from (0,8) to (8,0), then to (92,0) and around to
        // (100,8), then down to (100,40) and (0,40), and closes.
        path.apply {
            val arcSize = 16 * resources.displayMetrics.density
            val rect = RectF()
            val r = w.toFloat()
            val b = h.toFloat()

            reset()
            rect.set(0f, 0f, arcSize, arcSize)
            arcTo(rect, 180f, 90f)
            rect.set(r - arcSize, 0f, r, arcSize)
            arcTo(rect, 270f, 90f)
            lineTo(r, b)
            lineTo(0f, b)
            close()
        }
    }
}
