/*
 * Draws a label only while text is non-empty. Each draw sizes the text from density and scale,
 * measures it, and lays a rounded backing rectangle against the top-right corner of the bounds
 * before centring the text in it. Setting text invalidates the drawable, while a change of scale
 * shows on the next draw. Alpha reaches both paints; a colour filter tints only the backing.
 */
package drawables

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * A small label in the top-right corner of a button (the stream's quality, "HD"), drawn over it
 * as its foreground; nothing is drawn while [text] is empty. [scale] sizes the label.
 */
class BadgeDrawable(context: Context) : Drawable() {
    private val density = context.resources.displayMetrics.density
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF000000.toInt()
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    private val backPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFB300.toInt() }
    private val rect = RectF()

    var text = ""
        set(value) {
            field = value
            invalidateSelf()
        }
    var scale = 1f

    override fun draw(canvas: Canvas) {
        if (text.isEmpty()) return
        // At density 2 and scale 1 the text is 18 px and the padding 4 px, so the label is the
        // text width plus 8 px wide and 22 px tall.
        textPaint.textSize = 9 * density * scale
        val padding = 2 * density * scale
        val w = textPaint.measureText(text) + 2 * padding
        val h = textPaint.textSize + padding
        rect.set(bounds.right - w, bounds.top.toFloat(), bounds.right.toFloat(), bounds.top + h)
        canvas.drawRoundRect(rect, padding, padding, backPaint)
        canvas.drawText(text, rect.centerX(), rect.bottom - padding - textPaint.descent() / 2, textPaint)
    }

    override fun setAlpha(alpha: Int) {
        textPaint.alpha = alpha
        backPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        backPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
