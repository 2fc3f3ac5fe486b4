/*
 * Abstract side panel that grows between a collapsed and an expanded width. Changing mOpen,
 * through focus, a touch down, a horizontal fling or onClose, moves mOpenFraction toward 0 or 1.
 * Each change of the fraction recomputes mWidth, moves the view and reports the width to the
 * listener. When FrameLayout params use right gravity, the panel is mirrored to the parent's right
 * edge. While attached, the panel listens for active-channel changes from Data.
 */
package tv.zaltato.android.v2.ui.common

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.GestureDetectorCompat
import kotlin.math.abs
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.v2.UiDriverObserver
import tv.zaltato.android.v2.utils.V2Helper

abstract class Root @JvmOverloads public constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : Panel(context, attrs, defStyleAttr), UiDriverObserver, Data.DataChannelObserver {
    /**
     * Pixel widths from 72dp and 288dp: first is collapsed, second is expanded.
     */
    protected val mWidths = run {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, resources.displayMetrics).toInt() to
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 288f, resources.displayMetrics).toInt()
    }
    /**
     * One animator serves every open and close; each frame writes the fraction that drives width
     * and position.
     */
    private val mOpenAnimator = ValueAnimator().apply {
        addUpdateListener {
            mOpenFraction = it.animatedValue as Float
        }
    }
    protected val mRectF = RectF()
    protected var mWidth = 0
    var listener: RootListener? = null
    /**
     * Gaining focus opens the panel and losing it closes it.
     */
    override var mFocused = false
        set(value) {
            if (field != value) {
                field = value
                mOpen = value
            }
        }
    private val mDetector: GestureDetectorCompat

    protected var mOpen = false
        set(value) {
            if (field != value) {
                field = value
                // Cancelling first lets a reversal start from the current fraction, so closing at
                // 0.4 animates from 0.4 down to 0.
                mOpenAnimator.cancel()
                if (V2Helper.checkVisibility(this)) {
                    mOpenAnimator.setFloatValues(mOpenFraction, if (value) 1f else 0f)
                    mOpenAnimator.start()
                } else {
                    // Without an animation the fraction jumps straight to its end value.
                    mOpenFraction = if (value) 1f else 0f
                }
            }
        }
    val isOpen get() = mOpen
    /**
     * When false, a touch down does not open the panel.
     */
    protected var mAutoOpen = true

    init {
        mDetector = GestureDetectorCompat(context, MyGestureListener())
    }

    private var reversed = false
    protected var mOpenFraction = 0f
        set(value) {
            if (field != value) {
                // Layout width switches to the expanded size as soon as opening starts, so the
                // content has room while mWidth grows step by step.
                if (field == 0f && value > 0) {
                    layoutParams.width = mWidths.second
                    requestLayout()
                }
                // It shrinks back only once the panel is fully closed.
                if (field > 0 && value == 0f) {
                    layoutParams.width = mWidths.first
                    requestLayout()
                }
                // Runs once when leaving the fully open state, before the new value is stored.
                if (field == 1f && value < 1f)
                    onPreClose()
                field = value
                onWidthChanged()
                invalidate()
            }
        }
    private var parentView: ViewGroup? = null
    override fun updatePosition() {
        // A left panel sits at -mWidth*(1-f), so f=0.5 and mWidth=180 give -90. At zero the panel
        // is pushed 10px past the edge. A missing parent on the right side gives 0.
        x = when {
            uiOpenFraction > 0 -> {
                when (reversed) {
                    true -> parentView?.let { it.width - mWidth * uiOpenFraction }
                    else -> -mWidth * (1 - uiOpenFraction)
                }
            }
            else -> {
                when (reversed) {
                    true -> parentView?.let { it.width + 10f }
                    else -> -mWidth - 10f
                }
            }
        } ?: 0f
    }

    protected open fun onWidthChanged() {
        // Linear blend: with 72 and 288 px at fraction 0.5 this gives 72 + 216*0.5 = 180.
        mWidth = (mWidths.first.toFloat() + (mWidths.second - mWidths.first) * mOpenFraction).toInt()
        updatePosition()
        listener?.onRootWidth(mWidth, mWidths.first)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Data.getInstance().registerChannelObserver(this)
        // Pushes the current channel at once, so subclasses start in step without waiting for the
        // next change.
        onDataChannelChangeActive(Data.getInstance().activeChannel, Data.getInstance().activePosition)
        parentView = parent as ViewGroup?
        listener?.onRootWidth(mWidth, mWidths.first)
    }

    override fun onClose() {
        mOpen = false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Data.getInstance().unregisterChannelObserver(this)
        parentView = null
        // The listener is dropped on detach and must be set again after reattaching.
        listener = null
    }

    override fun onDataChannelChangeActive(channel: Channel?, position: Int) {}

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Size changes refresh the width, the position and the listener.
        onWidthChanged()
    }

    @SuppressLint("RtlHardcoded")
    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        super.setLayoutParams(params)
        // Only an exact Gravity.RIGHT counts; a combination such as RIGHT|TOP does not.
        reversed = params is FrameLayout.LayoutParams && params.gravity == Gravity.RIGHT
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // With auto-open on, a touch down on a fully closed panel opens it, and the touch is still
        // dispatched as usual.
        if (mOpenFraction == 0f && ev.action == MotionEvent.ACTION_DOWN && mAutoOpen)
            mOpen = true
        mDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true keeps the detector tracking the gesture, so onFling can fire.
         */
        override fun onDown(event: MotionEvent): Boolean = true
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            // Only mostly horizontal flings count: a swipe toward the anchored edge closes and one
            // away from it opens. A fling matching the current state is consumed and does nothing.
            if (abs(velocityX) > abs(velocityY)) {
                when {
                    reversed && velocityX > 0 && mOpen -> mOpen = false
                    reversed && velocityX < 0 && !mOpen -> mOpen = true
                    !reversed && velocityX < 0 && mOpen -> mOpen = false
                    !reversed && velocityX > 0 && !mOpen -> mOpen = true
                }
                return true
            }
            return false
        }
    }

    interface RootListener {
        fun onClick(v: View, index: Int): Boolean?
        fun onRootWidth(width: Int, minWidth: Int)
    }
}
