package tv.zaltato.android.ui.left.list

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import tv.zaltato.android.ui.left.list.bar.ButtonsLayout

/**
 * The left panel's channel column with its button bar. Its EPG fraction goes from 0 (the channel
 * list) to 1 (the programme guide); the bar fades out over the first half of that change.
 */
class ChannelListView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val btnPanel = ButtonsLayout(context, null).also { addView(it) }

    var epgAnimator: ValueAnimator? = null

    var epgFraction = 0f
        private set

    /** The first half of the change to the guide, from 0 to 1. */
    var epgFractionStep1 = 0f
        private set

    fun applyEpgFraction(value: Float) {
        epgFraction = value
        epgFractionStep1 = (value * 2f).coerceAtMost(1f)
        btnPanel.alpha = 1f - epgFractionStep1
    }
}
