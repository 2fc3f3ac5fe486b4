package playerprogress

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import tv.zaltato.android.ui.player.progress.PlayerProgress

/** Moves the progress bar's timeline from [from] to [to] as the animator runs, the thumb with it. */
class TimelineUpdateListener(
    private val progress: PlayerProgress,
    private val to: TimelineDrawable.State,
    private val from: TimelineDrawable.State
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val f = animator.animatedFraction
        fun mix(a: Long, b: Long) = a + ((b - a) * f).toLong()
        val state = TimelineDrawable.State().apply {
            duration = if (from.isValid()) mix(from.duration, to.duration) else to.duration
            offset = mix(from.offset, to.offset)
            startTime = to.startTime
            endTime = to.endTime
            scale = from.scale + (to.scale - from.scale) * f
            alpha = from.alpha + (to.alpha - from.alpha) * f
            color = ArgbEvaluator().evaluate(f, from.color, to.color) as Int
            setTimes(to.segments)
        }
        (progress.background as TimelineDrawable).apply {
            setState(state)
            invalidateSelf()
        }
        progress.positionThumb((state.offset.toDouble() / state.duration).toFloat())
    }
}
