/*
 * When an animation ends, sets AppState.expanded to true for a positive target value and false
 * otherwise; Android also calls onAnimationEnd after a cancel.
 */
package tv.zaltato.android.ui.left.list

import android.animation.Animator
import tv.zaltato.android.util.AppState

class ChannelListViewListenerA(private val targetValue: Float) : Animator.AnimatorListener {

    override fun onAnimationRepeat(animator: Animator) {}
    override fun onAnimationCancel(animator: Animator) {}
    override fun onAnimationStart(animator: Animator) {}
    override fun onAnimationEnd(animator: Animator) {
        AppState.expanded.value = targetValue > 0
    }
}
