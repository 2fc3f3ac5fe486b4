package tv.zaltato.android.v2.utils

import android.animation.ValueAnimator

object AnimUtils {
    /**
     * Animates [animator] from the current [fraction] to 1 (value true) or 0 (false); gaining takes
     * 250 ms and losing 150 ms. A running animation is cancelled first, so a reversal continues from
     * where it is.
     */
    fun animateFraction(animator: ValueAnimator, fraction: Float, value: Boolean) {
        V2Helper.animateFocus(animator, fraction, value)
    }
}
