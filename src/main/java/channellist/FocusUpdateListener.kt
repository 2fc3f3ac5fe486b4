package channellist

import android.animation.ValueAnimator
import focus.FocusHighlightDrawable

/** Moves the highlight's rect to the animated top, keeping the row's height. */
class FocusUpdateListener(private val highlight: FocusHighlightDrawable, private val height: Int) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        highlight.rect.top = animation.animatedValue as Float
        highlight.rect.bottom = highlight.rect.top + height
        highlight.invalidateSelf()
    }
}
