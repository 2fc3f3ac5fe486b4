/*
 * Base for root-list rows that keeps the bound item, its text and a focus fraction between 0 and
 * 1. bind sets that fraction instantly, while onFocused animates it from its current value, and
 * every change redraws. Assigning mItem moves observer registration from the old item to the new
 * one, so only the bound item notifies this view. The text paint and the digit heights used for
 * vertical centring are computed once at construction.
 */
package tv.zaltato.android.v2.ui.left.root

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.ui.common.FocusableView

abstract class RootItemAbstract @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FocusableView(context, attrs, defStyleAttr),
        RootAdapter.ItemObserver {

    init {
        durationFocus = 250L
        durationUnFocus = 250L

        borderRadius = 0F
    }

    override fun onFocused(focused: Boolean) {
        mSelectedAnimator.cancel()
        // Starting from the current fraction keeps a quick focus-in and focus-out continuous.
        mSelectedAnimator.setFloatValues(mSelectedFraction, if (focused) 1F else 0F)
        mSelectedAnimator.start()

        mFocused = focused
    }

    open fun bind(item: RootAdapter.ItemAbstract, focus: Boolean) {
        mItem = item
        mText = item.text

        mFocused = focus

        // Cancel before snapping so a pending focus animation does not override the instant value.
        mSelectedAnimator.cancel()
        mSelectedFraction = if (focus) 1F else 0F

        invalidate()
    }

    val text: String
        get() = mText

    private val mSelectedAnimator: ValueAnimator = ValueAnimator().apply {
        addUpdateListener { mSelectedFraction = it.animatedValue as Float }
    }

    protected var mSelectedFraction: Float = 0F
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Pixels per dp, the unit behind every size the subclasses draw.
     */
    protected val mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1F, resources.displayMetrics)

    protected var mItem: RootAdapter.ItemAbstract? = null
        set(value) {
            // Unregister from the previous item before registering with the new one; rebinding the
            // same item unregisters and then registers again.
            field?.observer?.unregisterObserver(this)
            field = value
            field?.observer?.registerObserver(this)
        }

    protected open var mText = ""

    /**
     * Pixel heights of the digit "0" at 20dp and 24dp, used to centre text vertically.
     */
    protected val mTextHeight20: Int
    protected val mTextHeight24: Int

    protected val mTextPaint: TextPaint

    /**
     * This block must stay below mDp, since initializers run in declaration order and mDp would
     * still be 0 here otherwise.
     */
    init {
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.typeface = Typefaces.getTypefase(true)
        textPaint.color = Color.WHITE

        val rect = Rect()

        textPaint.textSize = 20 * mDp
        textPaint.getTextBounds("0", 0, 1, rect)
        mTextHeight20 = rect.height()

        // The paint is left at 24dp, so drawing code sets its own size first, as RootItem does
        // with 20dp.
        textPaint.textSize = 24 * mDp
        textPaint.getTextBounds("0", 0, 1, rect)
        mTextHeight24 = rect.height()

        mTextPaint = textPaint
    }
}
