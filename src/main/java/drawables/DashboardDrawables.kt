package drawables

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.google.android.material.color.MaterialColors
import tv.zaltato.android.R

/** The dashboard's backdrop: the theme's background colour fading out, over a [picture] when one is set. */
class DashboardDrawable(context: Context) : GradientDrawable(
    Orientation.TOP_BOTTOM,
    MaterialColors.getColor(context, R.attr.themeBg900, Color.BLACK).let { intArrayOf(it, it and 0x00FFFFFF) }
) {
    var picture: Drawable? = null
        set(value) {
            field = value
            invalidateSelf()
        }

    override fun draw(canvas: Canvas) {
        picture?.run {
            bounds = this@DashboardDrawable.bounds
            draw(canvas)
        }
        super.draw(canvas)
    }
}

/**
 * The focus frame of one of the dashboard's rows, drawn by the layout that holds the row: a rounded
 * frame around [target], the row's focused item, while the row has focus ([shown]).
 */
class LetterDrawable(context: Context) : Drawable() {
    private val density = context.resources.displayMetrics.density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = MaterialColors.getColor(context, R.attr.colorMain, Color.WHITE)
    }

    var target: View? = null
        set(value) {
            field = value
            invalidateSelf()
        }

    var shown = false
        set(value) {
            field = value
            invalidateSelf()
        }

    private val rect = RectF()
    private val location = IntArray(2)
    private val hostLocation = IntArray(2)

    /** The view that draws this drawable (a LayerDrawable's layers reach it through the layer drawable). */
    private fun host(): View? {
        var callback = callback
        while (callback is Drawable) callback = callback.callback
        return callback as? View
    }

    override fun draw(canvas: Canvas) {
        val view = target?.takeIf { shown && it.isAttachedToWindow } ?: return
        val host = host() ?: return
        view.getLocationInWindow(location)
        host.getLocationInWindow(hostLocation)
        val left = (location[0] - hostLocation[0]).toFloat()
        val top = (location[1] - hostLocation[1]).toFloat()
        rect.set(left, top, left + view.width, top + view.height)
        canvas.drawRoundRect(rect, 8 * density, 8 * density, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
