/*
 * Draws a flat horizontal bar: a full-size track in the theme's colorText at 30% of its alpha,
 * then a solid rectangle from the left edge whose width is the view width scaled by progress over
 * max. Assigning a new max or progress invalidates the view so the next draw uses it.
 */
package tv.zaltato.android.ui.list

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import tv.zaltato.android.R

class ProgressView(context: Context, set: AttributeSet) : View(context, set) {
    private val paint = Paint()
    private val trackRect = Rect()
    private val progressRect = RectF()
    private val trackColor: Int
    private val progressColor: Int

    /**
     * Assigning the same value again skips invalidate, so repeated updates cause no redraw.
     */
    var max: Int = 0
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    var progress: Int = 0
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    init {
        context.theme.apply {
            TypedValue().let {
                resolveAttribute(R.attr.colorText, it, true)
                val value = it.data
                // Keeps the RGB of colorText and scales only the alpha, so an opaque 255 becomes
                // 76 after toInt truncates 76.5.
                trackColor = Color.argb(
                    (Color.alpha(value) * 0.3f).toInt(),
                    Color.red(value),
                    Color.green(value),
                    Color.blue(value)
                )
            }
            TypedValue().let {
                resolveAttribute(R.attr.colorText, it, true)
                progressColor = it.data
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = trackColor
        trackRect.set(0, 0, width, height)
        canvas.drawRect(trackRect, paint)

        paint.color = progressColor
        // The right edge is computed in floats as width / max * progress, so a 400 px view with
        // max 50 and progress 10 fills up to x = 80.
        progressRect.set(0f, 0f, width / max.toFloat() * progress, height.toFloat())
        canvas.drawRect(progressRect, paint)

        super.onDraw(canvas)
    }
}
