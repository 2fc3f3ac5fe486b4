package background

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils

/**
 * The weather card's sky: [color] at the top running into the horizon colour [color2] at
 * [horizon] of the height, and a sun glowing on the horizon, [sunRadius] (0 to 1) of the height.
 */
class Background(
    private val color: Int,
    private val color2: Int,
    private val horizon: Float,
    private val sunRadius: Float
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        val horizonY = b.top + b.height() * horizon
        paint.shader = LinearGradient(0f, b.top.toFloat(), 0f, horizonY, color, color2, Shader.TileMode.CLAMP)
        canvas.drawRect(b, paint)
        if (sunRadius > 0f) {
            val radius = b.height() * sunRadius
            paint.shader = RadialGradient(b.exactCenterX(), horizonY, radius, color2,
                ColorUtils.setAlphaComponent(color2, 0), Shader.TileMode.CLAMP)
            canvas.drawCircle(b.exactCenterX(), horizonY, radius, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.OPAQUE
}
