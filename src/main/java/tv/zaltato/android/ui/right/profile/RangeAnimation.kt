package tv.zaltato.android.ui.right.profile

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.animation.doOnEnd
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import stats.StatTracker
import tv.zaltato.android.internal.Auth

/** An animation from [valueStart] to [valueEnd] over [duration] ms; [update] on each frame. */
class RangeAnimation<T>(duration: Long, update: (RangeAnimation<T>) -> Unit, val valueStart: T, val valueEnd: T) : ValueAnimator() {
    init {
        setFloatValues(0f, 1f)
        setDuration(duration)
        addUpdateListener { update(this) }
    }

    /** The value reached: the end once the animation has run. */
    val currentValue: T get() = if (animatedFraction < 1f) valueStart else valueEnd

    /** How far the animation is (0…1). */
    fun interpolate() = animatedFraction

    fun interpolate(from: Float, to: Float, fraction: Float) = from + (to - from) * fraction
}

/** The yellow of the first tab's highlight (hue, saturation, value). */
val HSL_YELLOW = floatArrayOf(60f, 1f, 1f)

/** The first tab's highlight. */
val drawableYellow = ColorDrawable(Color.HSVToColor(HSL_YELLOW))

fun Int.hsv() = FloatArray(3).also { Color.colorToHSV(this, it) }

fun getDuration(ms: Int) = ms.toLong()

fun onAnimationEnd(animation: Animator, block: () -> Unit) = animation.doOnEnd { block() }

/** Shows [view] by [block], fading it in over [fraction] of [animation]'s time. */
fun onAnimation(view: View, animation: ValueAnimator, fraction: Float, block: (View) -> Unit) {
    block(view)
    view.alpha = 0f
    view.animate().alpha(1f).setDuration((animation.duration * fraction).toLong()).start()
}

/** Observes this live data while [view] is attached. */
fun <T> LiveData<T>.observe(view: View, block: (T) -> Unit) {
    val observer = Observer<T> { block(it) }
    if (view.isAttachedToWindow) observeForever(observer)
    view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = observeForever(observer)
        override fun onViewDetachedFromWindow(v: View) = removeObserver(observer)
    })
}

/** A statistic over the form: [icon] beside [view]. */
fun ProfileLayout.addStat(weight: Float, icon: Int, view: View) = StatTracker(context).also { stat ->
    stat.addView(LinearLayout(context).apply {
        addView(ImageView(context).apply { setImageResource(icon) }, LinearLayout.LayoutParams(0, -2, weight))
        addView(view, LinearLayout.LayoutParams(0, -2, 1 - weight))
    })
}

fun View.canFocus() = isFocusable && isShown

/** Nothing in the tree watches the break or ticks for it. */
val ProfileLayout.watchers get() = emptyList<Any>()
val ProfileLayout.ticker: Chronometer? get() = null
fun Chronometer.destroy() = stop()

/** The signed-in state the location tab checks. */
val ProfileLayout.home get() = Auth
val Auth.isSignIn get() = currentAccount != null
