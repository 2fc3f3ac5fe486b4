/*
 * Draws its lines as yellow text at the top left of its bounds. Callers edit lines and invalidate,
 * while alpha and colour filter go to the one paint.
 */
package ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** The debug key log drawn over the screen: [lines], newest first, at most [maxLines]. */
class KeyLogDrawable(context: Context) : Drawable() {
    val lines = ArrayList<String>()
    var lastEventTime = 0L
    val maxLines = 10

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.YELLOW
        // The size is 14 scaled pixels, so the text follows the user's font size setting.
        textSize = 14 * context.resources.displayMetrics.scaledDensity
    }

    override fun draw(canvas: Canvas) {
        // Line i's baseline is textSize × (i + 2) below the top. At 28 px that puts the first line
        // at 56 px, then 84 px.
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, bounds.left + paint.textSize, bounds.top + paint.textSize * (i + 2), paint)
        }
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
