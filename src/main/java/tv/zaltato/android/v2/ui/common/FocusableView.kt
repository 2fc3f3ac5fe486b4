/*
 * Draws a rounded highlight whose strength follows an animated focus fraction, adds a ripple, and
 * opens a translucent layer while disabled. Touches go through a gesture detector: a press sets
 * mFocused, a single tap runs callOnClick and then clears it. Each change of mFocused or enable
 * starts an animator, and its updates write mFocusedFraction or enableFraction, whose setters
 * invalidate. onDraw builds the highlight rectangle in mRectF and paints focus and ripple; below
 * full enable it records a save count that dispatchDraw restores. Subclasses can override
 * getFocusRectF, drawFocus and the focus properties.
 */
package tv.zaltato.android.v2.ui.common

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import com.google.android.material.snackbar.Snackbar
import tv.zaltato.android.R
import tv.zaltato.android.v2.utils.V2Helper

open class FocusableView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Built with the inner listener so gesture callbacks reach this view's focus state and click
     * path.
     */
    protected open val mDetector: GestureDetectorCompat = GestureDetectorCompat(context, MyGestureListener())
    protected val mFocusColor: Int
    protected val mErrorColor: Int
    protected val mFocusColorLight: Int
    private val mRippleColor: Int
    private val mRippleStart: Float
    private val mFocusPaint: Paint
    /**
     * Durations in milliseconds applied to mFocusAnimator; the focus duration is used when gaining
     * focus, the unfocus one when losing it.
     */
    protected var durationFocus: Long = 250
    protected var durationUnFocus: Long = 150
    /**
     * Blend weight between mFocusColorLight at 0 and mFocusColor at 1, handed to
     * V2Helper.getColorDiff in drawFocus; darkHover sets it to one end or the other.
     */
    protected var focusColorFraction: Float = 0f
    protected var mFocusAnimator: ValueAnimator
    private val mRipple: RippleDrawable
    /**
     * Runs from 0 when disabled to 1 when enabled; any value below 1 makes onDraw open an alpha
     * layer.
     */
    protected var enableFraction = 1f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    private val mEnableAnimator: ValueAnimator
    /**
     * Save count taken just before the alpha layer in onDraw, or -1 while no layer is open.
     */
    private var mLayerSaveCount = -1
    var enable: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                mEnableAnimator.cancel()
                // When V2Helper.checkVisibility returns false, the fraction jumps to its end value
                // with no animation.
                if (V2Helper.checkVisibility(this)) {
                    mEnableAnimator.setFloatValues(enableFraction, if (!value) 0f else 1f)
                    mEnableAnimator.start()
                } else {
                    enableFraction = if (!value) 0f else 1f
                }
            }
        }
    protected open var mFocusedFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    internal open var mFocused: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                mFocusAnimator.cancel()
                if (V2Helper.checkVisibility(this)) {
                    // Losing focus with the fraction at or below 0.5 starts from 0.5, so a
                    // highlight at 0.2 first jumps to 0.5 and then fades to 0 over
                    // durationUnFocus. Gaining focus, or any fraction above 0.5, animates from the
                    // current value, e.g. 0.2 to 1 over durationFocus.
                    mFocusAnimator.setFloatValues(if (mFocusedFraction > .5f || value) mFocusedFraction else .5f, if (!value) 0f else 1f)
                    mFocusAnimator.duration = if (value) durationFocus else durationUnFocus
                    mFocusAnimator.start()
                } else {
                    mFocusedFraction = if (!value) 0f else 1f
                }
            }
        }
    protected var clip: Boolean = false
    var clipToPadding: Boolean = false
    var borderRadius: Float

    var darkHover: Boolean
        get() = focusColorFraction == 1f
        set(value) {
            focusColorFraction = if (value) 1f else 0f
        }

    protected val mRectF: RectF
    protected val mRect: Rect

    init {
        mFocusColor = ContextCompat.getColor(context, R.color.hover)
        mErrorColor = ContextCompat.getColor(context, R.color.error)
        mFocusColorLight = ContextCompat.getColor(context, R.color.hover_light)
        mRippleColor = ContextCompat.getColor(context, R.color.colorPrimary)

        mRippleStart = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
        mFocusPaint = Paint()
        mFocusAnimator = ValueAnimator().apply {
            addUpdateListener {
                mFocusedFraction = it.animatedValue as Float
            }
        }
        // The callback invalidates so every ripple change triggers a redraw of this view.
        mRipple = RippleDrawable(context) { invalidate() }

        mEnableAnimator = ValueAnimator().apply {
            addUpdateListener {
                enableFraction = it.animatedValue as Float
            }
        }
        // инициализация значений разметки
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        setOnClickListener {
            Snackbar.make(this@FocusableView, "Click default FocusableView", Snackbar.LENGTH_SHORT).show()
        }
        borderRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        mRectF = RectF()
        mRect = Rect()
    }

    fun setFocus(gainFocus: Boolean) {
        mFocused = gainFocus
    }

    /**
     * Draws the focus background color
     */
    protected open fun drawFocus(canvas: Canvas) {
        // Takes the blended hover colour and scales its alpha by mFocusedFraction through
        // getColor.
        mFocusPaint.color = getColor(mFocusedFraction, V2Helper.getColorDiff(focusColorFraction, mFocusColorLight, mFocusColor))
        canvas.drawRoundRect(mRectF, borderRadius, borderRadius, mFocusPaint)
    }

    protected fun drawRipple(canvas: Canvas) {
        // The ripple takes the full clip bounds, not mRectF; with clip on, the canvas clip cuts it
        // to mRectF.
        mRipple.bounds = canvas.clipBounds
        mRipple.draw(canvas)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The default getFocusRectF fills and returns mRectF itself; an override may return
        // another rectangle, which is copied in here.
        mRectF.set(getFocusRectF(canvas))

        // The save here and the restore below bound the clip, so only focus and ripple are cut to
        // mRectF.
        if (clip) {
            canvas.save()
            canvas.clipRect(mRectF)
        }
        // A zero fraction would paint a fully transparent colour, so drawing is skipped.
        if (mFocusedFraction > 0) {
            drawFocus(canvas)
        }
        drawRipple(canvas)

        if (clip) {
            canvas.restore()
        }

        if (enableFraction < 1) {
            mLayerSaveCount = canvas.saveCount
            // Layer alpha rises linearly from 38% of 255: enableFraction 0 gives 96, 0.5 gives
            // 175.
            V2Helper.saveLayerAlpha(canvas, mRectF, (255 * (.38 + enableFraction * .62)).toInt())
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Pops the save left by saveLayerAlpha in onDraw before children are drawn. It only
        // restores when onDraw opened that layer.
        if (mLayerSaveCount >= 0) {
            canvas.restoreToCount(mLayerSaveCount)
            // Reset so a later frame without a layer does not restore again.
            mLayerSaveCount = -1
        }
        super.dispatchDraw(canvas)
    }

    protected open fun getFocusRectF(canvas: Canvas): RectF {
        // With clipToPadding the rectangle is inset by padding, e.g. clip bounds 0 to 100 wide
        // with 8 padding on each side give 8 to 92.
        if (clipToPadding) {
            mRectF.set(
                    (canvas.clipBounds.left + paddingLeft).toFloat(),
                    (canvas.clipBounds.top + paddingTop).toFloat(),
                    (canvas.clipBounds.right - paddingRight).toFloat(),
                    (canvas.clipBounds.bottom - paddingBottom).toFloat()
            )
        } else {
            mRectF.set(
                    canvas.clipBounds.left.toFloat(),
                    canvas.clipBounds.top.toFloat(),
                    canvas.clipBounds.right.toFloat(),
                    canvas.clipBounds.bottom.toFloat()
            )
        }
        return mRectF
    }

    internal fun getColor(@FloatRange(from = 0.0, to = 1.0) alphaFraction: Float, @ColorInt color: Int): Int {
        // Scales the colour's own alpha and keeps RGB: alpha 255 at fraction 0.4 gives 102.
        val alpha = (Color.alpha(color) * alphaFraction).toInt()
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Disabled or non-clickable views get View's default touch handling.
        if (isClickable && enable) {
            if (mDetector.onTouchEvent(event))
                return true
            // UP or CANCEL events the detector does not consume, such as the end of a drag, still
            // clear focus so the highlight fades.
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                mFocused = false
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun callOnClick(): Boolean {
        if (enable && isClickable) {
            // The ripple starts only here, so both the tap path and direct callers show it; when
            // disabled, neither ripple nor listener runs and false is returned.
            mRipple.onClick()
            return super.callOnClick()
        }
        return false
    }

    override fun performClick(): Boolean {
        // Same gate as callOnClick, but without the ripple.
        if (enable && isClickable) {
            return super.performClick()
        }
        return false
    }

    inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Returning true from onDown keeps the detector receiving the rest of the gesture.
            mFocused = true
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // A tap goes through callOnClick, not performClick, so the ripple fires before focus
            // clears.
            callOnClick()
            mFocused = false
            return true
        }
    }
}
