/*
 * A drawable that paints one band across the full width of its bounds, with its top and height
 * measured from the top of the bounds. update either jumps to the target or animates there from
 * wherever the band is now. Each change goes through set, which redraws the drawable.
 */
package catchuproot

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import com.google.android.material.color.MaterialColors
import tv.zaltato.android.R

/** The catch-up root's focus band: a full-width strip that moves to the focused row's top and height. */
class FocusBackground(context: Context) : Drawable() {

    /**
     * The colour comes from the theme's colorFocus attribute. If the theme cannot resolve it,
     * translucent white is used.
     */
    private val paint = Paint().apply { color = MaterialColors.getColor(context, R.attr.colorFocus, 0x33FFFFFF) }
    private var top = 0f
    /**
     * The band starts with height 0, so nothing is drawn until update gives it a height.
     */
    private var height = 0f
    private val animator = ValueAnimator()

    /** Moves the band to [top] and [height] over [duration] ms (0: at once). */
    fun update(top: Int, height: Int, duration: Long) {
        // Cancelling stops the previous move from writing over the new one.
        animator.cancel()
        if (duration <= 0) {
            set(top.toFloat(), height.toFloat())
            return
        }
        // The start is the band's current position, even in the middle of a move. Moving from top
        // 0 to 100, a fraction of 0.25 gives 25.
        val fromTop = this.top
        val fromHeight = this.height
        // The same animator is reused, so the listener of the previous target must go.
        animator.removeAllUpdateListeners()
        animator.setFloatValues(0f, 1f)
        animator.duration = duration
        animator.addUpdateListener {
            val f = it.animatedFraction
            set(fromTop + (top - fromTop) * f, fromHeight + (height - fromHeight) * f)
        }
        animator.start()
    }

    private fun set(top: Float, height: Float) {
        this.top = top
        this.height = height
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        // A height of zero or less draws nothing.
        if (height > 0f) canvas.drawRect(bounds.left.toFloat(), bounds.top + top, bounds.right.toFloat(), bounds.top + top + height, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
