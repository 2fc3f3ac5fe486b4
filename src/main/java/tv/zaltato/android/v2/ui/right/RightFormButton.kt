/*
 * Draws a button with a text label and an optional drawable on its right edge, which can collapse
 * horizontally. Setting openFraction runs updatePadding and the overridden setX, which move the
 * view left by the text width plus the drawable gap, scaled by 1 - openFraction. onDraw pushes the
 * text right by the same amount, so the text stays still while the right-anchored drawable slides
 * over it. Pressing the button sends an analytics event.
 */
package tv.zaltato.android.v2.ui.right

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.ui.common.FocusableView

class RightFormButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FocusableView(context, attrs, defStyleAttr) {

    internal var drawable: Drawable? = null
        set(value) {
            // mutate gives this view its own drawable state, because onDraw rewrites the alpha and
            // bounds on every frame and would otherwise change other users of the same resource.
            field = value?.mutate()
            invalidate()
        }
    internal var text = ""
        set(value) {
            field = value
            // WRAP_CONTENT and MATCH_PARENT are both negative, and onMeasure sizes such widths
            // from the text, so they need a new measure; a fixed width only needs a redraw.
            if (layoutParams.width < 0) {
                requestLayout()
            } else {
                invalidate()
            }
        }

    private val mDp: Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        1f,
        resources.displayMetrics
    )
    private val mPaddingVertical: Float = 16 * mDp
    private val mPaddingHorizontal: Float = 16 * mDp
    private val mPaddingDrawable: Float = 8 * mDp
    private var mDrawableSide: Float = 0f
    private var mTextHeight: Int = 0
    private val mTextPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typefaces.getTypefase(true)
        textSize = 24 * mDp
        val bounds = Rect()
        getTextBounds("0", 0, 1, bounds)
        // Pixel height of the digit glyph, used by onDraw to centre the baseline vertically.
        mTextHeight = bounds.height()
    }

    var openFraction = 1f
        set(value) {
            if (field != value) {
                field = value
                updatePadding()
                invalidate()
            }
        }

    init {
        // With 16dp vertical padding at top and bottom, the default 56dp height leaves a 24dp
        // drawable.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (56 * mDp).toInt())
        clip = true
        clipToPadding = true
    }

    /**
     * The x last requested by callers, before the collapse shift, so that updatePadding can apply
     * setX again with the current openFraction.
     */
    private var defX = 0f

    // Shifts the content left as the button collapses, leaving only the drawable visible
    private fun updatePadding() {
        // Example at density 2 with 100px of text and openFraction 0.5: newPadding is 8, and the
        // left padding is 8 + (100 + 16) * 0.5 = 66.
        val newPadding = (8 * mDp * (1 - openFraction)).toInt()
        setPadding(
            (newPadding + (mTextPaint.measureText(text) + mPaddingDrawable) * (1 - openFraction)).toInt(),
            newPadding,
            newPadding,
            newPadding
        )
        x = defX
    }

    override fun setX(value: Float) {
        defX = value
        super.setX(value - (mTextPaint.measureText(text) + mPaddingDrawable) * (1 - openFraction))
    }

    /**
     * At openFraction 0 only mDrawableSide remains, or 0 without a drawable; horizontal padding is
     * never counted.
     */
    val visibleWidth: Float
        get() {
            var h = mTextPaint.measureText(text) * openFraction
            if (drawable != null) {
                h += openFraction * mPaddingDrawable + mDrawableSide
            }
            return h
        }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (layoutParams.width < 0) {
            val w = 2 * mPaddingHorizontal + mTextPaint.measureText(text)
            val width = if (drawable != null) {
                // Taken from the measured height only until onSizeChanged has set it.
                if (mDrawableSide <= 0) {
                    mDrawableSide = measuredHeight - mPaddingVertical * 2
                }
                (mDrawableSide + mPaddingDrawable).toInt() + w.toInt()
            } else {
                w.toInt()
            }
            setMeasuredDimension(width, measuredHeight)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (layoutParams.width >= 0) {
            // Text scales with the height; the 56dp default gives 24dp text.
            mTextPaint.textSize = h - mPaddingVertical * 2
            val bounds = Rect()
            mTextPaint.getTextBounds("0", 0, 1, bounds)
            mTextHeight = bounds.height()
        }
        mDrawableSide = h - mPaddingVertical * 2
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawable?.let {
            // Alpha goes from 178 when unfocused to 255 when fully focused.
            it.alpha = (255 * (0.7f + 0.3f * mFocusedFraction)).toInt()
            it.setBounds(0, 0, mDrawableSide.toInt(), mDrawableSide.toInt())
            it.bounds.offsetTo((width - mPaddingHorizontal - mDrawableSide).toInt(), mPaddingVertical.toInt())
            it.draw(canvas)

            canvas.run {
                // Clips the text to the area left of the drawable and its gap; the restore below
                // runs only when this save happened.
                save()
                mRectF.set(0f, 0f, it.bounds.left - mPaddingDrawable, height.toFloat())
                canvas.clipRect(mRectF)
            }
        }
        mTextPaint.alpha = (255 * (0.7f + 0.3f * mFocusedFraction)).toInt()
        canvas.drawText(
            text,
            mPaddingHorizontal + (mTextPaint.measureText(text) + mPaddingDrawable) * (1 - openFraction),
            (height + mTextHeight).toFloat() / 2,
            mTextPaint
        )
        if (drawable != null) {
            canvas.restore()
        }
    }

    private var mAnalyticsName = ""

    override fun callOnClick(): Boolean {
        val result = super.callOnClick()
        // Only clicks that reached a listener are reported, on either click entry point.
        if (result) {
            AppSingleton.sendEvent(mAnalyticsName, "button", "press")
        }
        return result
    }

    override fun performClick(): Boolean {
        val result = super.performClick()
        if (result) {
            AppSingleton.sendEvent(mAnalyticsName, "button", "press")
        }
        return result
    }

    fun setAnalyticsName(name: String) {
        mAnalyticsName = name
    }
}
