package util

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import androidx.appcompat.content.res.AppCompatResources

/**
 * The K3 views' focus background: [color] at rest and a light fill while the view is focused or
 * pressed, with [cornerDp] dp corners, or round ([isIcon]) for icon buttons; [iconRes] is drawn on top.
 */
class RoundedDrawable(
    context: Context,
    isIcon: Boolean = false,
    iconRes: Int? = null,
    color: Int = 0,
    obj: Any? = null,
    cornerDp: Int = 8
) : StateListDrawable() {
    init {
        val corner = cornerDp * context.resources.displayMetrics.density
        fun shape(fill: Int): Drawable {
            val shape = GradientDrawable().apply {
                if (isIcon) this.shape = GradientDrawable.OVAL else cornerRadius = corner
                setColor(fill)
            }
            val icon = iconRes?.let { AppCompatResources.getDrawable(context, it) } ?: return shape
            return LayerDrawable(arrayOf(shape, icon))
        }
        addState(intArrayOf(android.R.attr.state_focused), shape(FOCUS_COLOR))
        addState(intArrayOf(android.R.attr.state_pressed), shape(FOCUS_COLOR))
        addState(intArrayOf(), shape(color))
    }

    companion object {
        /** White at 80 %, behind a focused control. */
        const val FOCUS_COLOR = -0x33000001
    }
}
