/*
 * A custom View draws a poster card as three clipped horizontal bands: a content area, a darker
 * sloped pocket over its lower part, and a bottom band that shrinks to nothing as the compact
 * fraction goes to 1. Focus and compact state are animated fractions whose setters invalidate, so
 * each onDraw reads them directly. When its parent is not a RightFormAbstract, the view registers
 * with RightData while attached and takes focus when the selected poster data equals its own data.
 * Touch events feed a ripple drawable and set focus, and a touch-down can select the RIGHT panel
 * in UiDriver. Subclasses supply data and may override the draw steps.
 */
package tv.zaltato.android.v2.ui.right

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator

import androidx.core.content.ContextCompat

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.ui.common.RippleDrawable
import tv.zaltato.android.v2.utils.V2Helper

/**
 * Plakat
 * we use hardcode value and dp definition
 */
abstract class Poster @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attributeSet, defStyleAttr)
        , RightData.Observer {
    /**
     * Every size here is a dp value times this factor, e.g. 192 * mDp at density 2 is 384 px.
     */
    protected val mDp = AppSingleton.getDensity()

    /**
     * Shared by every draw step; each step sets a color first, which also resets the alpha that
     * drawBottom changes.
     */
    internal val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typefaces.getTypefase(true)
    }

    internal var inHolder = false        // true when attached outside a RightFormAbstract

    abstract var data:Any?

    private val mRectf = RectF()
    /**
     * Spans from the view top to the bottom of the visible bottom band, recomputed in each onDraw;
     * visibleHeight is zero before the first draw.
     */
    private val mRectfVisible = RectF()

    protected val mColorHover = ContextCompat.getColor(context, R.color.hover)
    protected val mColorBottom = ContextCompat.getColor(context, R.color.blue_grey_700)
    protected val mColorPocket = ContextCompat.getColor(context, R.color.blue_grey_900)
    protected val mMatrix = Matrix()
    /**
     * A quadrilateral in dp through (0,0), (192,24), (192,96) and (0,72): a 72 dp band sloping 24
     * dp down to the right, shifted into place by drawPocket.
     */
    protected val mPocketPath = Path().apply {
        lineTo(192 * mDp, 24*mDp)
        lineTo(192 * mDp, 96*mDp)
        lineTo(0f, 72*mDp)
        close()
    }
    protected val mPath = Path()

    private val mRippleDrawable = RippleDrawable(context) {
        invalidate()
    }
    private val mRippleColor = ContextCompat.getColor(context, R.color.colorPrimary)
    private val mRippleStart = 10 * mDp

    private var mRippleAnimator = ValueAnimator().apply {
        interpolator = AccelerateInterpolator()
        duration = 500
        setFloatValues(0f, 1f)
        addUpdateListener {
            mRippleFraction = it.animatedValue as Float
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                mRippleFraction = 0f
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }

        })
    }
    private var mRippleFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private val mFocusedAnimator = ValueAnimator()

    /**
     * Focused fraction of view
     */
    protected var mFocusedFraction = 0f
        set(value) {
            if (value != field) {
                field = value
                invalidate()
            }
        }

    /**
     * Cancels any running focus animation, then animates from the current fraction when
     * V2Helper.checkVisibility passes, otherwise jumps straight to 0 or 1.
     */
    open var mFocused = false
        set(value) {
            if (value != field) {
                field = value
                mFocusedAnimator.cancel()
                if (V2Helper.checkVisibility(this))
                    V2Helper.animateFocus(mFocusedAnimator, mFocusedFraction, value)
                else
                    mFocusedFraction = if (value) 1f else 0f
            }
        }

    /**
     * Default card size is 192 x 256 dp; init uses size for the layout params.
     */
    protected open val mWidth = (192 * mDp).toInt()
    protected open val mHeight = (256 * mDp).toInt()
    val size: Pair<Int, Int>
        get() = Pair(mWidth, mHeight)

    var color: Int = ContextCompat.getColor(context, R.color.cyan_700)
        set(value) {
            field = value
            invalidate()
        }

    private val mCompactAnimator = ValueAnimator().apply {
        addUpdateListener {
            mCompactFraction = it.animatedValue as Float
        }
    }

    /**
     * 0 shows the full 48 dp bottom band, 1 hides it.
     */
    var mCompactFraction = 0f
        set(value) {
            field = value
            invalidate()
        }

    init {
        layoutParams = ViewGroup.LayoutParams(
                size.first,
                size.second
        )
        mPaint.color = color
        mFocusedAnimator.addUpdateListener { mFocusedFraction = it.animatedValue as Float }
    }

    /**
     * Only tracked posters react; focus requires a non-null selection, so a null selection never
     * focuses a poster whose data is null.
     */
    override fun onChangeSelectedPoster(data: Any?) {
        if(inHolder)
            mFocused = data == this.data && data != null
    }

    override fun onAttachedToWindow() {
        // Outside a RightFormAbstract, focus follows RightData; syncing right after registering
        // makes it correct before the next selection change.
        if(parent !is RightFormAbstract){
            inHolder = true
            RightData.registerObserver(this)
            onChangeSelectedPoster(RightData.selectedPosterData)
        }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        if(inHolder) {
            inHolder = false
            RightData.unregisterObserver(this)
        }
        super.onDetachedFromWindow()
    }

    /**
     * The ripple covers the current clip bounds, so it is confined to whatever region the caller
     * clipped.
     */
    protected fun drawRipple(canvas: Canvas) {
        mRippleDrawable.setBounds(canvas.clipBounds)
        mRippleDrawable.draw(canvas)
    }


    protected open fun drawContent(canvas: Canvas) {
        mPaint.color = color
        mRectf.set(canvas.clipBounds)
        canvas.drawRect(mRectf, mPaint)
    }

    protected open fun drawBottom(canvas: Canvas) {
        //fill state
        mPaint.color = mColorBottom
        // Alpha runs from 70% unfocused to full when focused: fraction 0 gives 178, 0.5 gives 216,
        // 1 gives 255.
        mPaint.alpha = (255 * (0.7f + 0.3f * mFocusedFraction)).toInt()
        mRectf.set(canvas.clipBounds)
        val round = 4 * mDp
        // Raising the top by the corner radius pushes the upper rounded corners above the clip, so
        // only the lower corners show rounded.
        mRectf.top -= round
        canvas.drawRoundRect(mRectf, round, round, mPaint)
    }

    /**
     * @param offset_ pocket top offset
     */
    protected open fun drawPocket(canvas: Canvas, offset_: Float = 0f) {
        //draw lower half
        mPaint.color = mColorPocket
        mMatrix.reset()
        // Moves the pocket down 128 dp, so its top edge runs from 128 dp at the left to 152 dp at
        // the right, plus any offset_.
        mMatrix.postTranslate(0f, 128 * mDp + offset_)
        mPocketPath.transform(mMatrix, mPath)
        canvas.drawPath(mPath, mPaint)
        // An 8 dp strip at the clip bottom; under the 0..208 dp pocket clip in onDraw it spans
        // 200..208 dp.
        mRectf.set(0f, canvas.clipBounds.bottom - 8*mDp,
                width.toFloat(), canvas.clipBounds.bottom.toFloat())
        canvas.drawRect(mRectf, mPaint)
        //draw progressbar
        drawProgress(canvas)
    }

    private fun drawProgress(canvas: Canvas) {

    }

    fun animateCompactFraction(compact: Boolean, duration:Long=200) {
        mCompactAnimator.cancel()
        // Starting from the current fraction keeps a reversal mid-animation continuous.
        mCompactAnimator.setFloatValues(mCompactFraction, if (compact) 1f else 0f)
        mCompactAnimator.duration = duration
        mCompactAnimator.start()
    }

    override fun callOnClick(): Boolean {
        // Both programmatic and performed clicks trigger the ripple.
        mRippleDrawable.onClick()
        return super.callOnClick()
    }

    override fun performClick(): Boolean {
        mRippleDrawable.onClick()
        return super.performClick()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        mRippleDrawable.onTouch(this, ev)
        when (ev.action) {
            // Consumes the down event regardless of what super returns, so the rest of the gesture
            // reaches this view.
            MotionEvent.ACTION_DOWN -> {
                mFocused = true
                if (UiDriver.selectedPanel == UiDriver.Panels.NONE)
                    UiDriver.selectedPanel = UiDriver.Panels.RIGHT
                super.dispatchTouchEvent(ev)
                return true
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                mFocused = false
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Limits the view bottom to the visible part
     */
    private fun updateTouch(rectF: RectF) {
        // Moves the view's bottom edge directly, without a layout pass, so the touch area shrinks
        // with the bottom band.
        bottom = top + rectF.bottom.toInt()
    }

    val visibleHeight: Float
        get() = mRectfVisible.height()

    val heightWithoutBottom: Float
        get() = size.second - 48 * mDp

    override fun onDraw(canvas: Canvas) {
        //top offset for content and pocket
        val top = 8 * mDp * (1 - mFocusedFraction)


        /**
         * content
         */
        canvas.save()
        // Content is inset 4 dp on each side and clipped to 200 dp tall, starting at the focus
        // offset.
        mRectf.set(4 * mDp, top, width - 4 * mDp, 200 * mDp + top)
        canvas.clipRect(mRectf)
        drawContent(canvas)
        canvas.restore()

        //pocket
        canvas.save()
        // The pocket clip ignores the focus offset, so content slides under a fixed pocket.
        mRectf.set(0f, 0f, width.toFloat(), 208 * mDp)
        canvas.clipRect(mRectf)
        //draw pocket
        drawPocket(canvas)
        canvas.restore()

        /**
         * Bottom drawing and larger with pocket
         * bottom of plakat hide/show on compact fraction change
         */
        canvas.save()
        val bandTop = 208 * mDp
        // Band height is 48 dp at compact 0 and 0 at 1; at 0.25 it is 36 dp, spanning 208..244 dp.
        val offset = 48 * mDp * (1 - mCompactFraction)
        //1f - hidden bottom
        mRectf.set(0f, bandTop, width.toFloat(), bandTop + offset)
        // Rebuilt each frame so visibleHeight and the touch bounds follow the compact animation.
        mRectfVisible.set(0f, 0f, width.toFloat(), mRectf.bottom)
        updateTouch(mRectfVisible)
        canvas.clipRect(mRectf)
        drawBottom(canvas)
        canvas.restore()
    }
}
