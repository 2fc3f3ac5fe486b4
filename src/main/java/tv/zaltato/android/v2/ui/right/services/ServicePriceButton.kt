/*
 * A focusable view that draws one line of white text: an amount with ₴, a slash, a count, then a
 * string resource. setPrice records old and new numbers and either runs mChangeAnimator or jumps
 * straight to its end. Each animation step sets mChangeFraction through mPriceLenSetter, which
 * rounds the blended numbers and calls invalidate. invalidate centres the text into mTextDraw, and
 * a changed origin makes updateXY move the view so the text follows the point given to
 * setTextStart.
 */
package tv.zaltato.android.v2.ui.right.services

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue

import kotlin.math.ceil

import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.ui.common.FocusableView
import tv.zaltato.android.v2.utils.V2Helper

class ServicePriceButton @JvmOverloads constructor(context: Context,
                                                   attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0)
    : FocusableView(context, attrs, defStyleAttr) {
    
    /**
     * Pixels per dp, so each size below scales with screen density.
     */
    private val mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    
    /**
     * Drawn after the count and included in every width measurement.
     */
    private val mTextLen = context.getString(R.string.service_card_price_7)
    
    private val mPadding16 = (16 * mDp).toInt()
    
    private val mPadding12 = (12 * mDp).toInt()
    
    /**
     * Bounds height of the glyph "0" at 16dp. It sets the measured height and is used to centre
     * the baseline vertically.
     */
    private val mTextHeight16: Int
    
    private var mChangeFraction = 0f
    
    private val mTextPaint: TextPaint
    
    private var mTextDraw = Pair(0f, 0f)
    
    private var mTextStart = Pair(0f, 0f)
    
    // Stored inverted: 0 means fully shown, 1 means fully hidden
    private var mShowFraction = 0f
        set(value) {
            // Setting 0.25 stores 0.75, so updateXY multiplies by the complement of the caller's
            // fraction.
            field = 1 - value
        }
    
    private var mTextStartSetter: Pair<Float, Float>
        get() = mTextStart
        @JvmName("setMTextStart") set(value) {
            // Always placed again: a new fraction alone moves the button too.
            mTextStart = value
            updateXY()
        }
    
    private var mTextDrawSetter: Pair<Float, Float>
        get() = mTextDraw
        @JvmName("setMTextDraw") set(value) {
            // Repositions only when the centred origin really moved, not on every redraw.
            if (mTextDraw != value) {
                mTextDraw = value
                updateXY()
            }
        }
    
    private var mPriceLen = 1
    private var mPriceLenFrom = 0
    private var mPriceLenTo = 0
    // Interpolates the displayed price and length between their "from" and "to" values
    private var mPriceLenSetter: Float
        get() = mChangeFraction
        @JvmName("setMChangeFraction") set(value) {
            mChangeFraction = value
            // Both numbers round up. For example, from 3 to 5 at 0.4 gives 3.8, which becomes 4.
            // At 1 the result equals the target exactly.
            mPriceLen = ceil(mPriceLenFrom + (mPriceLenTo - mPriceLenFrom) * value).toInt()
            mPriceValue = ceil(mPriceValueFrom + (mPriceValueTo - mPriceValueFrom) * value).toInt()
            invalidate()
        }
    
    private var mPriceValue = 0
    private var mPriceValueFrom = mPriceValue
    private var mPriceValueTo = mPriceValue
    
    private val mChangeAnimator = ValueAnimator().apply {
            setFloatValues(0f, 1f)
            addUpdateListener {
                mPriceLenSetter = it.animatedValue as Float
            }
        }
    
    /**
     * Forwards to focusColorFraction, which the base class owns.
     */
    var selectedFraction
        get() = focusColorFraction
        set(value) {
            focusColorFraction = value
        }
    
    init {
        // This runs after the property initializers above, so mDp is already set when the text
        // size is computed.
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xffffffff.toInt()
            textSize = 16 * mDp
            typeface = Typefaces.getTypefase(true)
            val temp = Rect()
            getTextBounds("0", 0, 1, temp)
            mTextHeight16 = temp.height()
            mTextPaint = this
        }
    }
    
    /**
     * Measures fixed sample values 999₴ and 99 with fraction 0, so the width does not depend on
     * the current price.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mPriceValueFraction = 0f
        val mPriceValue = 999
        val mPriceLenValueFraction = 0
        val mPriceLenValue = 0
        val mPriceLenFraction = 0
        val mPriceLen = 99
        val textLen = getTextLen(mPriceValueFraction, mPriceLenValueFraction, mPriceLenValue, mPriceValue, mPriceLenFraction, mPriceLenValue, mPriceLen) + 2 * mPadding16
        setMeasuredDimension(textLen.toInt(), mTextHeight16 + 2 * mPadding12)
    }
    
    /**
     * At a fraction strictly between 0 and 1, the widths of the amount and the count blend
     * linearly between their from and to strings. For example, widths 20 and 30 at 0.5 give 25,
     * plus a 2dp gap. Both blends test mPriceValueFraction.
     */
    private fun getTextLen(mPriceValueFraction: Float, mPriceValueFrom: Int, mPriceValueTo: Int, mPriceValue: Int,
                           mPriceLenFraction: Int, mPriceLenValueTo: Int, mPriceLen: Int): Float {
        var result = 0f
        if (mPriceValueFraction > 0 && mPriceValueFraction < 1f) {
            val mPriceValueFrom = mTextPaint.measureText("${mPriceValueFrom}₴")
            val mPriceValueTo = mTextPaint.measureText("${mPriceValueTo}₴")
            result += (mPriceValueFrom + (mPriceValueTo - mPriceValueFrom) * mPriceValueFraction + 2 * mDp)
        } else {
            result += (mTextPaint.measureText("${mPriceValue}₴") + 2 * mDp)
        }
        result += (mTextPaint.measureText("/") + 2 * mDp)
        if (mPriceValueFraction > 0 && mPriceValueFraction < 1f) {
            val mPriceLenValueFrom = mTextPaint.measureText("${mPriceLenFraction}")
            val mPriceLenValueTo = mTextPaint.measureText("${mPriceLenValueTo}")
            result += (mPriceLenValueFrom + (mPriceLenValueTo - mPriceLenValueFrom) * mPriceValueFraction + 2 * mDp)
        } else {
            result += (mTextPaint.measureText("${mPriceLen}") + 2 * mDp)
        }
        result += (mTextPaint.measureText(mTextLen))
        return result
    }
    
    override fun invalidate() {
        try {
            // Any exception here is swallowed, so the call to super.invalidate below still runs.
            val textLen = getTextLen(mChangeFraction, mPriceValueFrom, mPriceValueTo, mPriceValue,
                    mPriceLenFrom, mPriceLenTo, mPriceLen)
            // Centres the text horizontally. The baseline is (height + glyph height) / 2, so a
            // height of 48 with a glyph of 12 puts it at 30.
            mTextDrawSetter = Pair((width - textLen) / 2, (height + mTextHeight16) / 2f)
        } catch (ignored: Exception) {
        }
        super.invalidate()
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val startX = mTextDraw.first
        val height = mTextDraw.second
        canvas.drawText("${mPriceValue}₴", startX, height, mTextPaint)
        // Advances by the same blended width that getTextLen uses, so the drawn text matches the
        // centred origin.
        var startRightX = startX + if (mChangeFraction > 0 && mChangeFraction < 1f) {
            val mPriceValueFrom = mTextPaint.measureText("${mPriceValueFrom}₴")
            val mPriceValueTo = mTextPaint.measureText("${mPriceValueTo}₴")
            mPriceValueFrom + (mPriceValueTo - mPriceValueFrom) * mChangeFraction + 2 * mDp
        } else {
            mTextPaint.measureText("${mPriceValue}₴") + 2 * mDp
        }
        canvas.drawText("/", startRightX, height, mTextPaint)
        startRightX += (mTextPaint.measureText("/") + 2 * mDp)
        // Draws the current rounded count, while the advance after it uses the blended width.
        canvas.drawText("${mPriceLen}", startRightX, height, mTextPaint)
        startRightX += if (mChangeFraction > 0 && mChangeFraction < 1f) {
            val mPriceLenValueFrom = mTextPaint.measureText("${mPriceLenFrom}")
            val mPriceLenValueTo = mTextPaint.measureText("${mPriceLenTo}")
            mPriceLenValueFrom + (mPriceLenValueTo - mPriceLenValueFrom) * mChangeFraction + 2 * mDp
        } else {
            mTextPaint.measureText("${mPriceLen}") + 2 * mDp
        }
        canvas.drawText(mTextLen, startRightX, height, mTextPaint)
    }
    
    fun setColor(color: Int) {
        mTextPaint.color = color
        invalidate()
    }
    
    /**
     * With fraction 0, the text origin lands on (startX, startY). With fraction 1, the view's
     * bottom-left corner lands there instead.
     */
    fun setTextStart(startX: Float, startY: Float, fraction: Float) {
        mShowFraction = fraction
        mTextStartSetter = Pair(startX, startY)
    }
    
    private fun updateXY() {
        // With a stored fraction of 1, x becomes startX minus the text's x offset. With 0, x
        // becomes startX.
        x = mTextStart.first - mTextDraw.first * mShowFraction
        y = mTextStart.second - height + (height - mTextDraw.second) * mShowFraction
    }
    
    /**
     * The top of the digits in view coordinates, found from the baseline minus the glyph height.
     */
    fun getTextTop() = mTextDraw.second - mTextHeight16
    
    fun setPrice(value: Int, len: Int) {
        // Cancelling first means the from-values below are the last numbers shown, even when a
        // change interrupts an animation.
        mChangeAnimator.cancel()
        mPriceValueFrom = mPriceValue
        // Integer division, so 14950 becomes 149. The length below likewise becomes len / 7, for
        // example 30 becomes 4.
        mPriceValueTo = value / 100
        mPriceLenFrom = mPriceLen
        mPriceLenTo = len / 7
        // When the view is not visible, the setter is given 1 and the view shows the final numbers
        // at once without animating.
        if (V2Helper.checkVisibility(this)) {
            mChangeAnimator.start()
        } else {
            mPriceLenSetter = 1f
            invalidate()
        }
    }
}
