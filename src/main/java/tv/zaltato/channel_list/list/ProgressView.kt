/*
 * Draws a horizontal progress bar. It first fills the whole view with the theme's text colour at
 * 30% of that colour's alpha, then draws a rectangle in the full text colour covering the share
 * progress/max of the width. Changing max or progress redraws only when the value differs.
 */
package tv.zaltato.channel_list.list

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import tv.zaltato.android.R

import androidx.core.graphics.ColorUtils
import com.google.android.material.color.MaterialColors

class ProgressView(context: Context?, attributeSet: AttributeSet?) : View(context, attributeSet) {

    var max = 0
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var progress = 0
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private val paint = Paint()

    private val bounds= Rect()
    private val progressBounds = RectF()

    /**
     * If colorText has alpha 255, then 255 * 0.3 = 76.5, which truncates to 76. The colour 0 is
     * used when the attribute does not resolve.
     */
    private val backgroundColor = MaterialColors.getColor(this.context, R.attr.colorText, 0).let { ColorUtils.setAlphaComponent(it, (Color.alpha(it) * 0.3f).toInt()) }
    private val progressColor = MaterialColors.getColor(this.context, R.attr.colorText, 0)

    override fun onDraw(canvas: Canvas) {

        paint.color = backgroundColor
        bounds.set(0, 0, width, height)
        canvas.drawRect(bounds, paint)

        paint.color = progressColor
        // With width 200, max 50 and progress 10, the filled part is 200 / 50 * 10 = 40 pixels.
        val w = (width.toFloat() / max.toFloat() * progress)
        progressBounds.set(0f, 0f, w, height.toFloat())
        canvas.drawRect(progressBounds, paint)

        super.onDraw(canvas)
    }
}
