/*
 * Draws a label of an uppercased name followed by a dimmer value, plus the base class's ripple and
 * an accent underline near the bottom edge. Selection is animated by a ValueAnimator that writes
 * mSelectedFraction, whose setter redraws the view, while focus comes from the inherited
 * mFocusedFraction. setText and setValue store strings and request layout, so onMeasure fits the
 * width to both strings and keeps the parent-given height.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import androidx.core.content.ContextCompat
import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.ui.common.FocusableView
import tv.zaltato.android.v2.utils.V2Helper

class BalanceOpenedButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : FocusableView(context, attrs, defStyle) {
    /**
     * One dp in pixels, scaling text size, padding and line widths.
     */
    val mDp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            1f, resources.displayMetrics)
    private val mColorAccent: Int = ContextCompat.getColor(context, R.color.accent)

    val mTextHeight: Int
    val mPaint: Paint

    /**
     * Skipping equal values avoids redundant invalidations.
     */
    private var mSelectedFraction = 0f
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }

    private val mSelectedAnimator = ValueAnimator().apply {
        addUpdateListener { animation -> mSelectedFraction = animation.animatedValue as Float }
    }
    var select = false
        set(value) {
            if (field == value) return
            field = value
            mSelectedAnimator.cancel()
            if (V2Helper.checkVisibility(this)) {
                // Starting from the current fraction lets a reversal mid-animation continue
                // smoothly.
                mSelectedAnimator.setFloatValues(mSelectedFraction, if (value) 1f else 0f)
                mSelectedAnimator.start()
            } else {
                // When checkVisibility returns false the fraction jumps to its end value without
                // animating.
                mSelectedFraction = if (value) 1f else 0f
            }
        }

    init {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typefaces.getTypefase(true)
            color = 0xffffffff.toInt()
            textSize = mDp * 16
        }
        val rect = Rect()
        // The digit height centres text: with a 40px view and a 12px height the baseline sits at
        // 26px.
        paint.getTextBounds("0", 0, 1, rect)
        mTextHeight = rect.height()
        mPaint = paint
    }

    private var name: String = ""
    private var value: String = ""


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width = mPaint.measureText("$name $value")
        // 16dp of padding on each side, matching the draw offset.
        width += 32 * mDp
        setMeasuredDimension(width.toInt(), measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        drawRipple(canvas)
        mPaint.color = -1
        // Name alpha runs from 178 unfocused to 255 focused, and the value's from 127 to 204.
        mPaint.alpha = ((0.7f + 0.3f * mFocusedFraction) * 255).toInt()
        canvas.drawText(name, 16 * mDp, (height + mTextHeight) / 2f, mPaint)
        mPaint.alpha = ((0.5f + 0.3f * mFocusedFraction) * 255).toInt()
        canvas.drawText(" $value", 16 * mDp + mPaint.measureText(name), (height + mTextHeight) / 2f, mPaint)

        // Accent underline that grows from the centre with focus or selection
        if (mFocusedFraction > 0 || mSelectedFraction > 0) {
            // Half the underline length: at fraction 0.5 on a 200px view, w is 50 and the line
            // spans 50 to 150.
            val w: Float = (width / 2) * Math.max(mFocusedFraction, mSelectedFraction)
            mPaint.color = mColorAccent
            mPaint.strokeWidth = 1 + 2 * mDp * mFocusedFraction
            canvas.drawLine(width / 2 - w, height - 2 * mDp, width / 2 + w, height - 2 * mDp, mPaint)
        }
    }

    fun setText(name: String) {
        // The uppercased form is what both onMeasure and onDraw use.
        this.name = name.uppercase()
        requestLayout()
    }

    fun setValue(value: String) {
        this.value = value
        requestLayout()
    }
}
