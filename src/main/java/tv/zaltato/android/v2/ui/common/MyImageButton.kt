/*
 * A focusable custom view that paints an optional icon and an optional text label straight onto
 * the canvas, with no child views. Styled attributes read in init set the icon, its size, the
 * label, its casing, the icon side, the text size and the focus style. onMeasure works out the
 * size from padding, icon and text width, and leaves the final label, quoted or ellipsized, in
 * mDrawingText for onDraw to paint. Focus progress comes from the inherited mFocusedFraction, and
 * selection progress from mSelectFraction, which mSelectAnimator drives. Together they raise icon
 * and text alpha from 0.7 toward full.
 */
package tv.zaltato.android.v2.ui.common

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue

import androidx.core.content.ContextCompat

import tv.zaltato.android.R
import tv.zaltato.android.utils.CircleTransform
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.utils.V2Helper

open class MyImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
    FocusableView(context, attrs, defStyleAttr) {

    /**
     * When true, the icon sits at the left padding and the text follows it. When false and there
     * is text, the icon is pinned to the right edge and the text ends to its left. Changing it
     * only redraws and does not measure again.
     */
    var fromLeft: Boolean = false
    set(value) {
        if (field != value) {
            field = value
            invalidate()
        }
    }

    /**
     * mSelect is the target selection state, and mSelectFraction is its animated progress from 0
     * to 1.
     */
    private var mSelect: Boolean = false
    private var mSelectFraction: Float = 0f

    /**
     * Read only by getText during onMeasure, so a change shows only after the next layout pass.
     */
    var quoted: Boolean = false

    private val mDp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    /**
     * Starts at 8dp. Under an EXACTLY width spec, onMeasure sets it to (measuredHeight -
     * mIconSize) / 2, e.g. 48px high with a 24px icon gives 12, which centres the icon vertically.
     */
    private var mPadding: Int = (mDp * 8).toInt()
    private val mRectDrawable: Rect
    /**
     * The setter keeps mRectDrawable the same size as the icon. It dereferences mRectDrawable, so
     * init must create that rect before assigning mIconSize.
     */
    private var mIconSize: Int = (24 * mDp).toInt()
        private set(value) {
            field = value
            mRectDrawable.set(0, 0, value, value)
        }

    /**
     * Applies casing only. Quotes and ellipsizing are added later, in onMeasure.
     */
    private var mText: String = ""
        private set(value) {
            field = value
            mDrawingText = if (upperCase) value.uppercase() else value
        }
    private var mDrawingText: String = ""
    /**
     * In init this is set before mText, so the mText setter already sees the final casing.
     */
    var upperCase: Boolean = true
    set(value) {
        field = value
        mDrawingText = if (value) mText.uppercase() else mText
    }

    private val mColor: Int = 0xffffffffL.toInt()
    private val mColorSelect: Int

    private var mTextHeight: Int = 0

    private var mPaint: Paint
    private var mSelectAnimator: ValueAnimator

    /**
     * A negative value means no limit. Otherwise it is the measured width cap in pixels.
     */
    var maxWidth: Float = -1f
    set(value) {
        if (field != value) {
            field = value
            requestLayout()
        }
    }

    var focusModeFraction: Float
    get() = focusColorFraction
    set(value) {
        focusColorFraction = value
    }

    /**
     * Recomputes mTextHeight, the height of "0", which onDraw uses to centre the baseline. It does
     * not request a new layout.
     */
    var textSize: Float
        get() = mPaint.textSize
        set(value) {
            mPaint.textSize = value
            Rect().let {
                mPaint.getTextBounds("0", 0, 1, it)
                mTextHeight = it.height()
            }
        }

    private var mDrawable: Drawable? = null
    /**
     * Index 0 is the opening character and index 1 the closing one.
     */
    var quotes = "\u00ab\u00bb"

    /**
     * 0 keeps the parent's focus drawing. Any value above 0 draws a circle behind the icon, and 2
     * also tints the icon.
     */
    private var mFocusType: Int = 0
    /**
     * Diameter of the focus circle in pixels. A negative value makes onDraw derive it from the
     * view height.
     */
    private var mFocusSize: Float = 0f
    /**
     * Amount the icon shrinks on each side at full focus.
     */
    private var mFocusInset: Float = 0f

    init {

        mColorSelect = ContextCompat.getColor(context, R.color.hover)

        mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = mColor
            typeface = Typefaces.getTypefase(true)
            textSize = mDp * 16f
        }
        Rect().let {
            mPaint.getTextBounds("0", 0, 1, it)
            mTextHeight = it.height()
        }

        mSelectAnimator = ValueAnimator()
        mSelectAnimator.addUpdateListener { setMSelectFraction(it.animatedValue as Float) }

        mRectDrawable = Rect(0, 0, (24 * mDp).toInt(), (24 * mDp).toInt())

        // Attributes are read by positional index, so these indices must follow the order of the
        // MyImageButton styleable.
        context.obtainStyledAttributes(attrs, R.styleable.MyImageButton).let { a ->
            val resourceId = a.getResourceId(4, -1)
            // A missing attribute yields the default -1, which leaves no icon.
            if (resourceId > 0) {
                mDrawable = V2Helper.getDrawable(context, resourceId)?.mutate()
            }
            mIconSize = a.getDimensionPixelSize(5, (24 * mDp).toInt())

            upperCase = a.getBoolean(8, true)
            mText = a.getString(6) ?: ""
            fromLeft = a.getBoolean(3, false)
            // Assigns the paint directly and skips the textSize setter, which is why mTextHeight
            // is measured again below.
            mPaint.textSize = a.getDimension(7, mDp * 16f)
            mFocusType = a.getInteger(2, 0)
            mFocusSize = a.getDimensionPixelSize(1, -1).toFloat()
            mFocusInset = a.getDimensionPixelSize(0, 0).toFloat()

            a.recycle()
        }

        Rect().let {
            mPaint.getTextBounds("0", 0, 1, it)
            mTextHeight = it.height()
        }

        clip = true
    }

    /**
     * A null bitmap is ignored. With circle set, the bitmap is cropped through CircleTransform
     * before wrapping.
     */
    fun setBitmap(bitmap: Bitmap?, circle: Boolean = true) {
        bitmap ?: return

        mDrawable = BitmapDrawable(context.resources, if (circle) CircleTransform().transform(bitmap) else bitmap)
        mDrawable?.setBounds(0, 0, mIconSize, mIconSize)
        requestLayout()
    }

    /**
     * Resource ids of 0 or below are ignored.
     */
    fun setDrawable(resourceId: Int) {
        if (resourceId > 0) {
            mDrawable = V2Helper.getDrawable(context, resourceId)?.mutate()
            mDrawable!!.setBounds(0, 0, mIconSize, mIconSize)
            requestLayout()
        }
    }

    fun setDrawable(drawable: Drawable) {
        mDrawable = drawable
        mDrawable?.setBounds(0, 0, mIconSize, mIconSize)
        requestLayout()
    }

    /**
     * A null argument becomes empty text. The layout request lets onMeasure rebuild mDrawingText.
     */
    fun setText(text: String?) {
        text.let {
            mText = it ?: ""
        }
        requestLayout()
    }

    /**
     * An unknown id makes getString throw, which is caught and turns into empty text.
     */
    fun setText(resourceId: Int) {
        try {
            resources.getString(resourceId)
        } catch (e: Exception) {
            ""
        }.let { mText = it }

        requestLayout()
    }

    /**
     * While V2Helper reports the view visible, selection animates from the current fraction.
     * Otherwise the fraction jumps straight to 0 or 1.
     */
    private fun setMSelect(select: Boolean) {
        if (mSelect != select) {
            mSelect = select
            if (V2Helper.checkVisibility(this)) {
                V2Helper.animateFocus(mSelectAnimator, mSelectFraction, select)
            } else {
                setMSelectFraction(if (select) 1f else 0f)
            }
        }
    }

    private fun setMSelectFraction(value: Float) {
        if (mSelectFraction != value) {
            mSelectFraction = value
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var x: Int

        mPaint.color = mColor
        mDrawable?.let { drawable ->
            if (mDrawingText.isNotEmpty() && (!fromLeft)) {
                // Example: width 200, mPadding 12 and a 24px icon give x = 164.
                x = width - mPadding - mRectDrawable.width()
            } else {
                x = mPadding
            }
            drawable.bounds = mRectDrawable

            // Example: an inset of 4 at fraction 0.5 gives dx = 2. The icon shrinks by 2 on each
            // side and moves 2px right and down, so it stays centred.
            val dx = (mFocusInset * mFocusedFraction).toInt()
            if (dx > 0) {
                x += dx
                drawable.bounds.inset(dx, dx)
            }

            drawable.bounds.offsetTo(x, mPadding + dx)

            if ((mFocusedFraction > 0f) && (mFocusType > 0)) {
                mPaint.alpha = (255 * mFocusedFraction).toInt()

                // Example: mFocusSize -1 gives -0.5, so with height 48 and realSize 12 the target
                // is (24 - 12) / 2 + 12 = 18. At fraction 0.5 this becomes 12 + 6 * 0.5 = 15.
                var size = mFocusSize / 2
                val realSize = Math.max(drawable.bounds.width(), drawable.bounds.height()) / 2f
                if (size < 0) {
                    size = if (realSize < (height / 2)) {
                        (height / 2 - realSize) / 2 + realSize
                    } else {
                        realSize
                    }
                }
                size = realSize + (size - realSize) * mFocusedFraction

                canvas.drawCircle(drawable.bounds.exactCenterX(), drawable.bounds.exactCenterY(), size, mPaint)

                if (mFocusType == 2) {
                    drawable.setColorFilter(V2Helper.getColor(mFocusedFraction, Color.BLACK), PorterDuff.Mode.SRC_ATOP)
                }
            } else {
                // Clears any earlier tint when unfocused or when the focus type is 0.
                drawable.colorFilter = null
            }
            // Fraction 0 gives alpha 178 and fraction 1 gives 255.
            drawable.alpha = (255 * (0.7 + 0.3 * Math.max(mFocusedFraction, mSelectFraction))).toInt()
            drawable.draw(canvas)

            x += if (!fromLeft) {
                -mPadding
            } else {
                drawable.bounds.width() + mPadding + dx
            }
            if (mDrawingText.isNotEmpty()) {
                mPaint.alpha = (255 * (0.7 + 0.3 * Math.max(mFocusedFraction, mSelectFraction))).toInt()
                // A baseline at (height + mTextHeight) / 2 centres the height of a digit
                // vertically.
                canvas.drawText(mDrawingText, x - (if (fromLeft) 0f else mPaint.measureText(mDrawingText)), (height + mTextHeight) / 2f, mPaint)
            }
        } ?: run {
            // With no icon, the text is centred horizontally.
            if (mDrawingText.isNotEmpty()) {
                mPaint.alpha = (255 * (0.7 + 0.3 * Math.max(mFocusedFraction, mSelectFraction))).toInt()
                canvas.drawText(mDrawingText, (width - mPaint.measureText(mDrawingText)) / 2f, ((height + mTextHeight) / 2).toFloat(), mPaint)
            }
        }
    }

    /**
     * With a custom focus type and an icon, the focus is the circle drawn in onDraw, so the
     * parent's focus drawing is skipped.
     */
    override fun drawFocus(canvas: Canvas) {
        if ((mFocusType == 0) || (mDrawable == null)) {
            super.drawFocus(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if ((w != oldw) || (h != oldh)) {
            mDrawable?.setBounds(0, 0, mIconSize, mIconSize)
        }
        super.onSizeChanged(w, h, oldw, oldh)
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var minWidth = paddingLeft + paddingRight
        var minHeight = paddingTop + paddingBottom
        var height = minHeight
        var width = minWidth

        val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        // With an exact width, the size from super is kept and only mPadding is recomputed. The
        // height spec is not checked here.
        if (widthSpecMode != MeasureSpec.AT_MOST && widthSpecMode != MeasureSpec.UNSPECIFIED) {
            mPadding = (measuredHeight - mIconSize) / 2
            return
        }

        // Example with no view padding: mPadding 8, a 24px icon and 100px of text give 16 + 24 + 8
        // + 100 = 148.
        height += mPadding * 2
        width += mPadding * 2

        mDrawable?.apply {
            height += mIconSize
            width += mIconSize
            if (mText.isNotEmpty()) {
                width += mPadding
            }
        }

        if (mText.isNotEmpty()) {
            mDrawingText = getText()

            width = if (maxWidth < 0) {
                width + mPaint.measureText(mDrawingText).toInt()
            } else {
                // Example: maxWidth 120 with 56px of non-text width and 100px of text is 156 >
                // 120. The text is ellipsized to 64px, less the quote width when quoted, and the
                // width becomes 120.
                if (mPaint.measureText(mDrawingText).toInt() + width > maxWidth) {
                    val text = if (upperCase) mText.uppercase() else mText
                    mDrawingText = if (quoted) {
                        quotes[0].toString() + TextUtils.ellipsize(text, TextPaint(mPaint), maxWidth - width - mPaint.measureText(quotes), TextUtils.TruncateAt.END) + quotes[1]
                    } else {
                        TextUtils.ellipsize(text, TextPaint(mPaint), maxWidth - width, TextUtils.TruncateAt.END)
                    } as String
                    maxWidth.toInt()
                } else {
                    width + mPaint.measureText(mDrawingText).toInt()
                }
            }
            // When there is text, the height is at least 40dp.
            if (height < 40 * mDp) {
                height = (40 * mDp).toInt()
            }
        } else {
            // Clearing the label here lets onDraw skip the text.
            mDrawingText = ""
        }
        setMeasuredDimension(width, height)
    }

    /**
     * Applies the casing first, then wraps the result in quotes when quoted is set.
     */
    private fun getText(): String {
        var text = if (upperCase) mText.uppercase() else mText
        if (quoted) {
            text = quotes[0].toString() + text + quotes[1]
        }
        return text
    }

    /**
     * Feeds the selection animation before the framework stores the state.
     */
    override fun setSelected(selected: Boolean) {
        setMSelect(selected)
        super.setSelected(selected)
    }
}
