/*
 * Supplies empty versions of all four AnimatorListener callbacks, so subclasses override only
 * those they need.
 */
package tv.zaltato.android.v2.ui.common

import android.animation.Animator

open class SimpleAnimationListener : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationStart(animation: Animator) {}
}
