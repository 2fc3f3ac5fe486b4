/*
 * Provides a menu list that animates between a closed and an open width, clips its drawing to the
 * animated width and reports each width change. Setting open drives a ValueAnimator that writes
 * openFraction, which sets currentWidth; currentWidth in turn invalidates the outline and calls
 * the width listener. Sideways flings go out through openRequest and do not change open
 * themselves.
 */
package tv.zaltato.dashboard

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Outline
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import androidx.core.view.children
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import tv.zaltato.android.R
import kotlin.math.roundToInt

class DashboardRootRecycler(context: Context, attrs: AttributeSet) :
    RecyclerView(context, attrs) {
    var open = false
        set(value) {
            // Cancelling first lets a reversal start from the current fraction: closing at 0.4
            // animates from 0.4 to 0.
            if (field == value) return
            animator.cancel()
            field = value
            val target = if (open) 1f else 0f
            if (openFraction != target) {
                animator.setFloatValues(openFraction, target)
                animator.interpolator = FastOutSlowInInterpolator()
                animator.start()
            }
        }

    val onWidthChange: ((Int) -> Unit)?
        get() = widthChangeListener

    private val openWidth = context.resources.getDimension(R.dimen.left_root_open_width)
    private val closeWidth = context.resources.getDimension(R.dimen.left_root_close_width)

    private var widthChangeListener: ((Int) -> Unit)? = null

    // 0 is fully closed, 1 is fully open; the view keeps the open width while animating.
    private var openFraction = 0f
        set(value) {
            if (field != value) {
                // Leaving 0 widens the layout to openWidth for the whole animation; the outline,
                // not the layout, shows the narrower width.
                if (field == 0f) {
                    layoutParams.width = openWidth.toInt()
                    requestLayout()
                }

                field = value
                // With closeWidth 80, openWidth 300 and value 0.5, this gives 80 + 220 × 0.5 =
                // 190.
                currentWidth = (closeWidth + (openWidth - closeWidth) * value).roundToInt()
                // Only at 0 does the layout shrink back to closeWidth.
                if (value == 0f) {
                    layoutParams.width = closeWidth.toInt()
                    requestLayout()
                }
            }
        }

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) = outline.setRect(0, 0, currentWidth, view.height)
        }
        clipToOutline = true
    }

    var currentWidth = closeWidth.roundToInt()
        private set(value) {
            if (field != value) {
                field = value
                // Makes the outline provider read currentWidth again; the listener runs only on a
                // real change.
                invalidateOutline()
                widthChangeListener?.invoke(value)
            }
        }

    private val animator = ValueAnimator()
    private val gestureDetector: GestureDetector

    var openRequest: ((Boolean) -> Unit)? = null

    init {
        animator.addUpdateListener { openFraction = it.animatedValue as Float }
        // A sideways fling asks to open (rightwards) or close the root.
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Flings that are more vertical than horizontal are left to RecyclerView
                // scrolling; a positive velocityX, rightwards, asks to open.
                if (abs(velocityX) <= abs(velocityY)) return false
                openRequest?.invoke(velocityX > 0)
                return true
            }
        })
        gestureDetector.setIsLongpressEnabled(false)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // A fling consumed while intercepting takes the gesture away from the child views.
        if (gestureDetector.onTouchEvent(ev)) return true
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (gestureDetector.onTouchEvent(ev)) return true
        return super.onTouchEvent(ev)
    }

    /** The catalogue's menu: [listener] is told its open requests. */
    fun setListener(listener: ((Boolean) -> Unit)?) {
        openRequest = listener
    }

    /** Draws nothing right of [x]. */
    fun setClipRight(x: Float) {
        // Uses the height at call time, so a later height change needs another call.
        clipBounds = Rect(0, 0, x.toInt(), height)
    }

    /**
     * Applies only to the children attached now; views added later keep their own alpha.
     */
    fun setContentAlpha(alpha: Float) = children.forEach { it.alpha = alpha }

    fun setOnWidthChange(listener: ((Int) -> Unit)?) {
        widthChangeListener = listener
    }
}
