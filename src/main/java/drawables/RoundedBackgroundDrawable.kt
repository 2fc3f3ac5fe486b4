package drawables

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import com.google.android.material.color.MaterialColors
import tv.zaltato.android.R

/** A background [radius] dp round, filled with [color], and with the theme's focus colour while its view is focused or pressed. */
class RoundedBackgroundDrawable(context: Context, color: Int, radius: Int) : StateListDrawable() {
    init {
        val corner = radius * context.resources.displayMetrics.density
        val focusColor = MaterialColors.getColor(context, R.attr.colorRippleFocus, color)
        addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply { cornerRadius = corner; setColor(focusColor) })
        addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply { cornerRadius = corner; setColor(focusColor) })
        addState(intArrayOf(), GradientDrawable().apply { cornerRadius = corner; setColor(color) })
    }
}
