package poster

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/** The profile's poster: the addresses of its icon and background, the loaded images and the icon's outline. */
class PosterState(val iconUrl: String?, val backgroundUrl: String?) {
    var icon: Bitmap? = null
    var background: Bitmap? = null
    val iconPath = Path()
}

/** The poster: the background filling the bounds, the icon in its outline at the centre. */
class PosterDrawable(context: Context, private val state: PosterState) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66000000 }

    override fun draw(canvas: Canvas) {
        state.background?.let { canvas.drawBitmap(it, null, bounds, paint) }
        val icon = state.icon ?: return
        val outline = android.graphics.RectF().also { state.iconPath.computeBounds(it, true) }
        canvas.save()
        canvas.translate(bounds.exactCenterX() - outline.centerX(), bounds.exactCenterY() - outline.centerY())
        canvas.drawPath(state.iconPath, outlinePaint)
        val left = ((outline.width() - icon.width) / 2 + outline.left).toInt()
        val top = ((outline.height() - icon.height) / 2 + outline.top).toInt()
        canvas.drawBitmap(icon, null, Rect(left, top, left + icon.width, top + icon.height), paint)
        canvas.restore()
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
