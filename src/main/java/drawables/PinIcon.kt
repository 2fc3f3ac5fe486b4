/*
 * Each draw shrinks the bounds by the padding on every side, fits the icon at its intrinsic size
 * into that inner area by gravity, and draws it there; nothing is drawn while pinVisible is false.
 * The icon is mutated, so alpha and colour filters set here reach only this copy of it.
 */
package drawables

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.Gravity
import androidx.core.content.ContextCompat

/**
 * The pin of a card: the drawable [iconRes] placed by [gravity] in the bounds, [paddingDp] from
 * their edges, at its own size; drawn only while [pinVisible].
 */
class PinIcon(context: Context, iconRes: Int, private val gravity: Int, paddingDp: Int) : Drawable() {
    private val icon: Drawable = ContextCompat.getDrawable(context, iconRes)!!.mutate()
    private val padding = (paddingDp * context.resources.displayMetrics.density).toInt()
    private val inner = Rect()
    private val place = Rect()

    var pinVisible = false
        set(value) {
            field = value
            invalidateSelf()
        }

    override fun draw(canvas: Canvas) {
        if (!pinVisible) return
        inner.set(bounds)
        // With paddingDp 4 at density 2, the icon keeps 8 px from each edge.
        inner.inset(padding, padding)
        Gravity.apply(gravity, icon.intrinsicWidth, icon.intrinsicHeight, inner, place)
        icon.bounds = place
        icon.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        icon.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        icon.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
