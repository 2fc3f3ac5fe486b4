/*
 * An abstract FrameLayout base for panel content that keeps its own focus flag, darkens its
 * background while touched and shifts its Y by a vertical padding. Subclasses supply show and
 * hide. Calling setHeight sets both the padded layout height and the padding, which the setY and
 * getY shift depend on. Touch events run one shared animator that fades the background alpha
 * between 128 and 255 through the mBackgroundAlpha setter.
 */
package tv.zaltato.android.v2.ui.right

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout

abstract class RightOpenedContent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    open val focusX: Float get() = 0f

    protected val padding = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        16f,
        resources.displayMetrics
    ).toInt()

    override fun isFocused(): Boolean = focused

    private var focused: Boolean = false

    /**
     * Returns true only when the flag actually changed, so callers can skip repeated work.
     */
    open fun setFocused(state: Boolean, x: Float = 0f, focusDirection: Int = 0): Boolean {
        if (focused != state) {
            focused = state
            return true
        }

        return false
    }

    // The view is laid out with vertical padding, so its position is shifted to keep the content at the given Y
    override fun setY(y: Float) {
        super.setY(y - padding)
    }

    override fun getY(): Float {
        return super.getY() + padding
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                mBackgroundAnimator.cancel()
                // Starting from the current alpha lets a press during a running fade continue
                // smoothly instead of jumping.
                mBackgroundAnimator.setIntValues(mBackgroundAlpha, 255)
                mBackgroundAnimator.start()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mBackgroundAnimator.cancel()
                mBackgroundAnimator.setIntValues(mBackgroundAlpha, 128)
                mBackgroundAnimator.start()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    protected var mBackgroundAlpha = 128
        set(value) {
            if (field != value) {
                field = value
                // For example, 128 gives half-transparent black and 255 gives opaque black.
                setBackgroundColor(Color.argb(field, 0, 0, 0))
            }
        }

    protected val mBackgroundAnimator: ValueAnimator = ValueAnimator()
        .apply {
            addUpdateListener {
                mBackgroundAlpha = it.animatedValue as Int
            }
        }

    override fun onAttachedToWindow() {
        // Starts collapsed, and scaleTo later raises scaleY and alpha together.
        scaleY = 0f
        setBackgroundColor(Color.argb(128,0,0,0))
        super.onAttachedToWindow()
    }

    fun setHeight(openedHeight: Int) {
        // For example, an openedHeight of 200 gives a height of 200 + 2 * padding pixels.
        layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                openedHeight + padding * 2
        )

        setPadding(0,padding,0,padding)
    }

    abstract fun show()

    abstract fun hide()

    fun scaleTo(toHeight: Float, fraction: Float) {
        // A fraction of 0.5 gives half height and half opacity.
        alpha = fraction
        scaleY = fraction
    }
}
