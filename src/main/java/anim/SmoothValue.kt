package anim

import android.animation.ValueAnimator

/** A value that moves to its [target] over [duration] ms; [onUpdate] is called at each step. */
class SmoothValue(private val duration: Long = 300L, private val onUpdate: () -> Unit) {
    var value = 0f
        private set

    var target = 0f
        private set

    private val animator = ValueAnimator().apply {
        addUpdateListener {
            value = it.animatedValue as Float
            onUpdate()
        }
    }

    fun animateTo(target: Float) {
        this.target = target
        animator.cancel()
        animator.setFloatValues(value, target)
        animator.duration = duration
        animator.start()
    }
}
