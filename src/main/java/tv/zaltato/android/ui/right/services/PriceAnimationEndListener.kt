/*
 * Ends each price animation run by removing every update listener from the given animator. Each
 * duration change in ServicesPoster can then add one new listener without piling onto older ones.
 */
package tv.zaltato.android.ui.right.services

import android.animation.Animator
import android.animation.ValueAnimator

class PriceAnimationEndListener(private val animator: ValueAnimator) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        animator.removeAllUpdateListeners()
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
