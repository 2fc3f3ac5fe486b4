package tv.zaltato.android.v2.ui.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import androidx.core.content.ContextCompat
import tv.zaltato.android.R
import kotlin.math.hypot
import kotlin.math.max

/**
 * Click ripple drawn by the view that owns it (in its onDraw, with the canvas clip as bounds): a
 * circle in the primary colour grows in 500 ms from 10dp to the farthest corner of the bounds,
 * fading out as it grows. It starts at the last touch-down point, or at the centre for a click
 * that came without a touch (keys). [onUpdate] runs on every frame so the owner redraws.
 */
class RippleDrawable(context: Context, private val onUpdate: () -> Unit) : Drawable() {

    private val mColor = ContextCompat.getColor(context, R.color.colorPrimary)
    private val mStartRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.resources.displayMetrics)
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    private var mTouchX = -1f
    private var mTouchY = -1f
    private var mX = 0f
    private var mY = 0f
    private var mFraction = 0f

    private val mAnimator = ValueAnimator().apply {
        interpolator = AccelerateInterpolator()
        duration = 500
        setFloatValues(0f, 1f)
        addUpdateListener {
            mFraction = it.animatedValue as Float
            onUpdate()
        }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                mFraction = 0f
                onUpdate()
            }
        })
    }

    /**
     * Remembers where a touch went down (in the view's coordinates), for the next click.
     */
    fun onTouch(view: View, ev: MotionEvent) {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                mTouchX = ev.x
                mTouchY = ev.y
            }
        }
    }

    /**
     * Starts the ripple.
     */
    fun onClick() {
        mAnimator.cancel()
        if (mTouchX >= 0 && mTouchY >= 0) {
            mX = mTouchX
            mY = mTouchY
        } else {
            mX = -1f
            mY = -1f
        }
        mTouchX = -1f
        mTouchY = -1f
        mAnimator.start()
    }

    override fun draw(canvas: Canvas) {
        if (mFraction <= 0f) return
        val b = bounds
        val x = if (mX < 0) b.exactCenterX() else mX
        val y = if (mY < 0) b.exactCenterY() else mY
        val maxRadius = max(
            max(hypot(x - b.left, y - b.top), hypot(b.right - x, y - b.top)),
            max(hypot(x - b.left, b.bottom - y), hypot(b.right - x, b.bottom - y))
        )
        mPaint.color = mColor
        mPaint.alpha = (Color.alpha(mColor) * (1 - mFraction)).toInt()
        canvas.drawCircle(x, y, mStartRadius + (maxRadius - mStartRadius) * mFraction, mPaint)
    }

    override fun setAlpha(alpha: Int) {
        mPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        mPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
