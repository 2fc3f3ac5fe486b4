/*
 * Draws one 72 dp settings row directly on a canvas. Binding a WrapItem through mItem registers
 * the view as that wrapper's observer, resolves the title and description strings, and copies the
 * header, focus, type and checked state. The observer callbacks then animate the radio check, set
 * focus, rebind on invalidate or run the view's own click listener. onDraw paints headers as
 * accent text and other rows as white text, with a radio circle first for RadioItem rows and a
 * smaller second line when a description exists.
 */
package tv.zaltato.android.v2.ui.settings

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.ui.common.FocusableView
import tv.zaltato.android.v2.ui.settings.SettingsAdapter.WrapItem
import tv.zaltato.android.v2.ui.settings.SettingsAdapter.WrapObserver
import tv.zaltato.android.v2.utils.V2Helper

class SettingsItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FocusableView(context, attrs, defStyleAttr), WrapObserver {

    /** dp to pixels. */
    private fun Float.applyDimension() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, resources.displayMetrics)

    private var mText = ""
    private var mHeader = false
    private var mType: String? = null
    /**
     * Check progress from 0 to 1. The setter invalidates so that each animator frame redraws the
     * row.
     */
    private var mActiveFraction = 0f
        set(value) {
            field = value
            invalidate()
        }
    private val mColorAccent = ContextCompat.getColor(context, R.color.accent)
    private val mTextSpace = 8f.applyDimension()
    private val mTextSize16 = 16f.applyDimension()
    private val mTextSize20 = 20f.applyDimension()
    private var mDescription = ""
    private var mPaddingLeft = 32f.applyDimension()

    /**
     * Glyph heights of "0" at each text size, measured once and used to centre baselines
     * vertically.
     */
    private var mTextHeight16 = 0
    private var mTextHeight20 = 0

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typefaces.getTypefase(true)
        val rect = Rect()
        textSize = mTextSize16
        getTextBounds("0", 0, 1, rect)
        mTextHeight16 = rect.height()
        textSize = mTextSize20
        getTextBounds("0", 0, 1, rect)
        mTextHeight20 = rect.height()
    }

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 72f.applyDimension().toInt())
        clip = true
    }

    /**
     * Unregisters from the previous wrapper before registering with the new one, so a recycled
     * view stops getting its old row's events. Cancelling the animator keeps a running animation
     * from overwriting the new state.
     */
    internal var mItem: WrapItem? = null
        set(value) {
            field?.unregisterObserver(this)
            field = value
            value?.registerObserver(this)
            mActiveAnimator.cancel()
            value?.apply {

                val item = item
                // A formatting or lookup failure shows the exception text in the row instead of
                // throwing.
                mText = try {
                    if (item.formatValue != null) resources.getString(item.title, item.formatValue) else resources.getString(item.title)
                } catch (e: Exception) {
                    e.toString()
                }
                // A description id of 0 or less means none. The resulting empty string selects the
                // one-line layout in onDraw.
                mDescription = if (item.description > 0)
                    try {
                        if (item.formatValueDescription != null) resources.getString(item.description, item.formatValueDescription) else resources.getString(item.description)
                    } catch (e: Exception) {
                        e.toString()
                    }
                else ""
                mHeader = item.isHeader
                mFocused = focused
                // Focus and check state are applied without animation on bind.
                mFocusAnimator.cancel()
                mFocusedFraction = if (mFocused) 1f else 0f
                mType = item.type
                mActiveFraction = if (checked) 1f else 0f
                this@SettingsItem.invalidate()
                isClickable = !mHeader
                enable = item.enabled

            }
        }


    /**
     * Driven by onChangeChecked. Each frame feeds mActiveFraction.
     */
    private val mActiveAnimator = ValueAnimator().apply {
        addUpdateListener {
            mActiveFraction = it.animatedValue as Float
        }
    }

    override fun onInvalidate() {
        // Assigning the same wrapper reruns the setter, which re-reads the strings and every flag.
        mItem = mItem
    }

    /**
     * Starts from the current fraction, so reversing a check mid-animation continues from where it
     * is.
     */
    override fun onChangeChecked(value: Boolean) {
        mActiveAnimator.cancel()
        mActiveAnimator.setFloatValues(mActiveFraction, if (value) 1f else 0f)
        mActiveAnimator.start()
    }

    override fun onItemClick() {
        // Runs the listener that SettingsHolder installed, so a keyboard enter behaves like a
        // touch.
        callOnClick()
    }

    override fun onChangeFocus(value: Boolean) {
        mFocused = value
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mHeader) {
            mPaint.textSize = mTextSize16
            mPaint.color = mColorAccent
            // The baseline sits at (height + glyph height) / 2. For example, height 200 px and
            // glyph height 30 px give 115, so the glyph spans 85 to 115, centred.
            canvas.drawText(mText, mPaddingLeft, (height + mTextHeight16) / 2f, mPaint)
        } else {
            var __paddingLeft = mPaddingLeft
            when (mType) {
                "RadioItem" -> {
                    val radius = 8f.applyDimension()
                    val strokeWidth = 2f.applyDimension()
                    // Ring colour is computed from mActiveFraction, a white value and the accent
                    // colour.
                    mPaint.color = V2Helper.getColorDiff(mActiveFraction, V2Helper.getColor(0.87f, Color.WHITE), mColorAccent)
                    mPaint.strokeWidth = strokeWidth
                    mPaint.style = Paint.Style.STROKE
                    val x = __paddingLeft + radius
                    canvas.drawCircle(x, height / 2f, radius, mPaint)
                    mPaint.style = Paint.Style.FILL_AND_STROKE
                    mPaint.strokeWidth = 0f
                    if (mActiveFraction > 0)
                        // The inner dot grows with the fraction up to the radius minus two stroke
                        // widths, which is 4 dp for 8 dp and 2 dp.
                        canvas.drawCircle(x, height / 2f, (radius - strokeWidth * 2) * mActiveFraction, mPaint)
                    // Text is shifted by the circle's diameter plus the left padding again, for
                    // example 32 + 16 + 32 = 80 dp.
                    __paddingLeft += radius * 2 + mPaddingLeft
                }
            }

            mPaint.color = Color.WHITE
            mPaint.textSize = mTextSize20
            // Alpha is set after the colour because assigning a colour also replaces the alpha.
            mPaint.alpha = (.87f * 255).toInt()
            if (mDescription.isNotEmpty()) {
                // The title baseline is half mTextSpace above centre. The description baseline is
                // half mTextSpace below centre plus its glyph height.
                canvas.drawText(mText, __paddingLeft, (height - mTextSpace) / 2f, mPaint)
                mPaint.textSize = mTextSize16
                mPaint.alpha = (.7f * 255).toInt()
                canvas.drawText(mDescription, __paddingLeft, (height + mTextSpace) / 2f + mTextHeight16, mPaint)
            } else {
                canvas.drawText(mText, __paddingLeft, (height + mTextHeight20) / 2f, mPaint)
            }
        }
    }

    fun bind(item: WrapItem) {
        mItem = item
    }

}
