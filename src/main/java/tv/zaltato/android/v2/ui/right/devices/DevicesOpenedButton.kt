/*
 * Draws one horizontal button with an optional colour bar, a name, a dimmer value text and an
 * accent underline that grows with focus and selection. The view is bound to a ButtonData through
 * set, which registers it as that data's observer. Selection changes then arrive through
 * onButtonSelect or the select property and drive mSelectedAnimator. The animator moves
 * mSelectedFraction between 0 and 1, and each change triggers a redraw. Width comes from the text,
 * while height is left as the superclass measured it.
 */
package tv.zaltato.android.v2.ui.right.devices

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import androidx.core.content.ContextCompat
import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.ui.common.FocusableView
import tv.zaltato.android.v2.ui.right.devices.DevicesOpenedButtonsAdapter.ButtonData
import tv.zaltato.android.v2.utils.V2Helper

class DevicesOpenedButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FocusableView(context, attrs, defStyleAttr), DevicesOpenedButtonsAdapter.ButtonData.ButtonObserver {
    /**
     * Called by the bound ButtonData when its selected flag changes. It always animates, starting
     * from the current fraction, so reversing halfway continues smoothly from the midpoint.
     */
    override fun onButtonSelect(state: Boolean) {
        mSelectedAnimator.cancel()
        mSelectedAnimator.setFloatValues(mSelectedFraction, if (state) 1f else 0f)
        mSelectedAnimator.start()
    }

    private val mDp: Float
    val mPaint: Paint
    private val mColorAccent: Int
    private val mTextHeight: Int
    private var color: Int = 0

    init {
        // Pixels per dp, used to scale every size in this view.
        mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
        mColorAccent = ContextCompat.getColor(context, R.color.accent)

        mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint.typeface = Typefaces.getTypefase(true)
        mPaint.color = 0xffffffff.toInt()
        mPaint.textSize = 16 * mDp

        val bounds = Rect()
        // Height of a sample capital and digit, which onDraw uses to centre the baseline
        // vertically; it stays valid because textSize is never changed afterwards.
        mPaint.getTextBounds("Z0", 0, 2, bounds)
        mTextHeight = bounds.height()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Width is the name, a space and the value, measured together, plus 40dp of padding (e.g.
        // 100px of text at density 2 gives 180px).
        setMeasuredDimension((mPaint.measureText("$mName $mValue") + 40 * mDp).toInt(),
                measuredHeight)
    }

    private var mName: String = ""
    private var mValue: String = ""
    private var mData : ButtonData? = null


    /**
     * Repeated values are ignored. When V2Helper.checkVisibility(this) is true the change
     * animates, otherwise the fraction jumps straight to its end value.
     */
    var select = false
        set(value) {
            if (field != value) {
                field = value

                mSelectedAnimator.cancel()

                if (V2Helper.checkVisibility(this)) {
                    mSelectedAnimator.setFloatValues(mSelectedFraction, if (value) 1f else 0f)
                    mSelectedAnimator.start()
                }
                else
                    mSelectedFraction = if (value) 1f else 0f
            }
        }

    /**
     * Selection progress, from 0 (unselected) to 1 (selected); the setter invalidates only on a
     * real change.
     */
    private var mSelectedFraction = 0f
        private set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Start values are supplied by each caller before start; every animation frame writes the
     * animated float into mSelectedFraction.
     */
    private val mSelectedAnimator = ValueAnimator().apply {
        val value = this@DevicesOpenedButton

        addUpdateListener {
            value.mSelectedFraction = it.animatedValue as Float
        }
    }

    override fun onDraw(canvas: Canvas) {
        drawRipple(canvas)

        // Baseline that centres the text, e.g. height 48 and text height 12 give 30.
        val baseLine = (height + mTextHeight) / 2f

        // A colour of 0 means no bar, and the name is then drawn in V2Helper.getColor(.87f, -1).
        // Otherwise a 4dp bar is drawn from 16dp to 20dp and the name takes the bar's colour.
        if (color != 0) {
            mPaint.color = color
            mRectF.set(16 * mDp, 8 * mDp, 20 * mDp, height - 6 * mDp)
            canvas.drawRect(mRectF, mPaint)
        }
        else
            mPaint.color = V2Helper.getColor(.87f, -1)

        canvas.drawText(mName, 24 * mDp, baseLine, mPaint)

        mPaint.color = Color.WHITE
        // Value opacity is 0.4 plus 0.3 for focus plus 0.3 for selection, e.g. focused only gives
        // 0.7 × 255 = 178.
        mPaint.alpha = ((.4f + .3f * mFocusedFraction + .3f * mSelectedFraction) * 255).toInt()
        // The leading space matches the string measured in onMeasure, so the value fits inside the
        // measured width.
        canvas.drawText(" $mValue", 24 * mDp + mPaint.measureText(mName), baseLine, mPaint)

        if (mFocusedFraction > 0 || mSelectedFraction > 0) {
            // Half-length of the underline, centred on the view; at fraction 1 it spans the full
            // width.
            val width = width / 2 * Math.max(mFocusedFraction, mSelectedFraction)

            mPaint.color = mColorAccent
            // Stroke grows from 1px to 1px plus 2dp as focus goes from 0 to 1.
            mPaint.strokeWidth = 1 + 2 * mDp * mFocusedFraction

            canvas.drawLine(this.width / 2 - width, height - 2 * mDp,
                    this.width / 2 + width, height - 2 * mDp, mPaint)
        }
    }

    /**
     * Unregisters from the previous data before registering with the new one, so a recycled view
     * no longer reacts to its former item.
     */
    private fun setMData(data: ButtonData) {
        mData?.unregisterObserver(this)
        mData = data
        mData?.registerObserver(this)
    }

    val data : ButtonData?
        get() = mData

    /**
     * Cancels any running animation and snaps to data.selected so a recycled view shows no stale
     * transition. requestLayout is needed because the width depends on the new text.
     */
    fun set(data: ButtonData) {
        setMData(data)

        mName = data.name
        mValue = data.value
        color = data.color

        mSelectedAnimator.cancel()
        mSelectedFraction = if (data.selected) 1f else 0f

        requestLayout()
    }
}
