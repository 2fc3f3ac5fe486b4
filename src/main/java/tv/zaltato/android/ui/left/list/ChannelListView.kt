package tv.zaltato.android.ui.left.list

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.min
import tv.zaltato.android.ui.left.list.bar.ButtonsLayout

/**
 * The left panel's channel column with its button bar. Its EPG fraction goes from 0 (the channel
 * list) to 1 (the programme guide); the bar fades out over the first half of that change.
 */
class ChannelListView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val list = ChannelList(context, null).also { addView(it) }

    val btnPanel = ButtonsLayout(context, null).also { addView(it) }

    var epgAnimator: ValueAnimator? = null

    var epgFraction = 0f
        private set

    /** The first half of the change to the guide, from 0 to 1. */
    var epgFractionStep1 = 0f
        private set

    /** The list has not been shown yet (its first fade-in is slower). */
    var firstShow = true

    private var defaultWidth = 0

    /** The column's own width (from its layout), which [setMaxWidth] keeps within the screen. */
    fun setDefaultWidth(width: Int) {
        defaultWidth = width
    }

    fun setMaxWidth(width: Int) {
        val w = if (defaultWidth > 0) min(defaultWidth, width) else width
        if (layoutParams.width != w) {
            layoutParams.width = w
            requestLayout()
        }
    }

    fun applyEpgFraction(value: Float) {
        epgFraction = value
        epgFractionStep1 = (value * 2f).coerceAtMost(1f)
        btnPanel.alpha = 1f - epgFractionStep1
    }
}
