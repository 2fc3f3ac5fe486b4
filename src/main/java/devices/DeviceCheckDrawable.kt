package devices

import android.R
import android.content.Context
import android.graphics.drawable.StateListDrawable
import androidx.core.content.ContextCompat
import bf.ColorBlend
import tv.zaltato.android.R as AppR

/** The child-mode check box's mark: the child icon, in the accent colour when checked, dimmed when not. */
class DeviceCheckDrawable(context: Context) : StateListDrawable() {
    init {
        val color = ColorBlend.evaluator.resolveColor(context, AppR.attr.colorAccent)
        fun icon(tint: Int) = ContextCompat.getDrawable(context, AppR.drawable.child)!!.mutate().apply { setTint(tint) }
        addState(intArrayOf(R.attr.state_checked), icon(color))
        addState(intArrayOf(), icon(ColorBlend.withAlpha(0.3f, color)))
    }
}
