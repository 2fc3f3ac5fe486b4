package focus

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * The focus frame of a list: a rounded outline drawn at its bounds while visible. A list that
 * moves it from row to row (ChannelList) sets the row's top and bottom in rect.
 */
class FocusHighlightDrawable() : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
    }
    private val frame = RectF()

    /** The focused row's span; while its height is 0 the frame takes the bounds. */
    val rect = RectF()
    var animator: ValueAnimator? = null
    var focusShown = false
        private set
    val focused get() = focusShown

    /** The channel list's frame: hidden until a row takes focus. */
    constructor(context: Context) : this() {
        setVisible(false, false)
    }

    fun showFocus(show: Boolean) {
        focusShown = show
        setVisible(show, false)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        if (!isVisible || bounds.isEmpty) return
        val density = android.content.res.Resources.getSystem().displayMetrics.density
        paint.strokeWidth = 2 * density
        frame.set(bounds)
        if (rect.height() > 0) {
            frame.top = rect.top
            frame.bottom = rect.bottom
        }
        frame.inset(paint.strokeWidth / 2, paint.strokeWidth / 2)
        canvas.drawRoundRect(frame, 4 * density, 4 * density, paint)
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
