/*
 * Draws a toolbar button on a canvas: a square icon at the right edge of a clip rectangle and a
 * text label to its left. The rectangle's width grows with mOpenFraction. Styled attributes supply
 * the icon, labels, colour and compact mode at construction. Changes to the open fraction or to
 * the view's size rebuild mRectFButton through updateRectButton, which toggles visibility and
 * reports the new right edge to the listener. Selection animates mSelectedFraction, which onDraw
 * uses to brighten the colour or, when a selected label exists, to rotate the icon and slide the
 * selected label in from below.
 */
package tv.zaltato.android.v2.ui.left

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.ui.common.FocusableView
import tv.zaltato.android.v2.utils.V2Helper

class LeftToolBarButton @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
                                                    : FocusableView(context, attrs, defStyleAttr) {
    interface OnListener {
        fun onClick(btn: LeftToolBarButton)
        /**
         * index is the button's position in its parent, and w is the right edge of the visible
         * rectangle in pixels.
         */
        fun onChangeWidth(btn: LeftToolBarButton, index:Int, w: Int)
    }

    private val mRectFButton = RectF()
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    // A value of -1 means unset; once positive, it fixes the label width instead of measuring the
    // text.
    private var mMaxWidth = -1
    // Stays -1 until the view is attached to a parent.
    private var mIndex = -1
    private var mSelectedAnimator = ValueAnimator()
    private var mSelectedFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var listener: OnListener? = null
    // Ranges from 0 (closed) to 1 (open). At 0 the layout width shrinks before the rectangle is
    // rebuilt. At 1 it grows after, because visibleWidth depends on the new field value. Between
    // the two, the layout width stays put and drawing is clipped to mRectFButton.
    internal var mOpenFraction = 0f
        set(f) {
            if (field != f) {
                if (f == 0f) {
                    layoutParams.width = mIconWidth
                    requestLayout()
                }
                field = f
                updateRectButton()
                if (f == 1f) {
                    layoutParams.width = visibleWidth
                    requestLayout()
                }
                invalidate()
            }
        }
    // When the view is visible, the animation starts from the current fraction, so reversing
    // mid-way does not jump; otherwise the fraction is set directly.
    internal var mSelected = false
        set(value) {
            if (field != value) {
                field = value
                mSelectedAnimator.cancel()
                if (V2Helper.checkVisibility(this)) {
                    mSelectedAnimator.setFloatValues(mSelectedFraction,
                            if (!value) 0f else 1f)
                    mSelectedAnimator.start()
                } else {
                    mSelectedFraction = if (!value) 0f else 1f
                }
            }
        }

    private var mText: String? = null
    private var mSelectedText: String? = null
    private var mIconWidth = 0
    private var mColor = 0
    private var mTextWidth = 0f
    private var mTextHeight = 0f
    private var mPadding = 0
    private var mCompactMode = 0
    private var mDrawable: Drawable? = null
    var alternativeText: String = ""
        set(text) {
            // A non-empty text marks the button selected, and an empty one clears the selection.
            mSelected = !text.isEmpty()
            field = text
            invalidate()
        }

    init {
        mSelectedAnimator.addUpdateListener({ animation -> mSelectedFraction = animation.animatedValue as Float })
        clip = true
        try {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.LeftToolBarButton)
            val res = ta.getResourceId(R.styleable.LeftToolBarButton_icon, -1)
            mPaint.textSize = ta.getDimensionPixelSize(R.styleable.LeftToolBarButton_textSize,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()).toFloat()
            mText = ta.getString(R.styleable.LeftToolBarButton_text)?.uppercase()
            mSelectedText = ta.getString(R.styleable.LeftToolBarButton_selectedText)?.uppercase()
            mColor = ta.getColor(R.styleable.LeftToolBarButton_color, Color.WHITE)
            mCompactMode = ta.getInt(R.styleable.LeftToolBarButton_compact, COMPACT_NONE)
            // The default of -1 means no icon was given.
            if (res > 0) {
                mDrawable = V2Helper.getDrawable(context, res)!!.mutate()
            }
            ta.recycle()
            getViewAttrs(attrs)
        } catch (e : Exception) {

        }
        // The start padding serves as the inset of the icon on every side and as the gap before
        // the label.
        mPadding = paddingStart
        mPaint.typeface =  Typefaces.getTypefase(true)
        // The bounds of the digit "0" give the cap height, which is used to centre the text
        // baseline vertically.
        mPaint.getTextBounds("0", 0, 1, mRect)
        mTextHeight = mRect.height().toFloat()
        mPaint.color = mColor
        setTextWidth()
        setOnClickListener { listener?.onClick(this@LeftToolBarButton) }
    }

    private fun updateRectButton() {
        mRectFButton.set(0f, 0f, visibleWidth.toFloat(), height.toFloat())
        // A zero width happens when the button is fully closed in a horizontal compact mode, and
        // the view is then made invisible.
        if (mRectFButton.width() == 0f) {
            if (visibility != View.INVISIBLE) {
                visibility = View.INVISIBLE
            }
        }
        else {
            if (visibility != View.VISIBLE) {
                visibility = View.VISIBLE
            }
        }
        listener?.onChangeWidth(this, mIndex, mRectFButton.right.toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setTextWidth(w)
        updateRectButton()
    }

    // With two labels, the wider one sets the width, so the label area keeps its size when they
    // swap. For example, mMaxWidth 200, icon 48 and padding 8 give 144.
    private fun setTextWidth(w: Int = mIconWidth) {
        if (mMaxWidth > 0) {
            mTextWidth = (mMaxWidth - mIconWidth - mPadding).toFloat()
        }
        else if (mSelectedText != null) {
            mTextWidth =
                    Math.max(mPaint.measureText(mText), mPaint.measureText(mSelectedText))
        }
        else {
            mTextWidth = mPaint.measureText(mText)
        }
    }

    // The icon is square: its width is taken from layout_height
    @SuppressLint("ResourceType")
    private fun getViewAttrs(attrs: AttributeSet?) {
        if (attrs == null) {
            return
        }
        val attributes = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.id, android.R.attr.layout_width, android.R.attr.layout_height))
        // Index 2 matches the third entry of the attribute array above, so that order must be
        // kept; 0 is used when the attribute is absent.
        mIconWidth = attributes.getDimensionPixelSize(2, 0)
        attributes.recycle()
    }

    override fun getFocusRectF(canvas: Canvas): RectF {
        return mRectFButton
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Without a selected label, the value is 0.3 at rest, plus 0.5 when selected and 0.2 when
        // focused, for at most 1.0. With a selected label, selection is shown by motion, so only
        // focus brightens from 0.7.
        val colorFraction =
                if (mSelectedText == null) 0.3f + mSelectedFraction * 0.5f + mFocusedFraction * 0.2f
                else 0.7f + mFocusedFraction * 0.3f
        canvas.clipRect(mRectFButton)
        mPaint.color = V2Helper.getColor(colorFraction, mColor)
        if (mDrawable != null) {
            // The icon takes the rightmost mIconWidth pixels, so it moves right as the rectangle
            // opens.
            mRect.set((mRectFButton.right - mIconWidth).toInt(), 0, mRectFButton.right.toInt(), mRectFButton.bottom.toInt())
            mRect.inset(mPadding, mPadding)
            // DST_IN keeps the drawable's own colours and scales their alpha by the alpha of the
            // computed colour.
            mDrawable?.setColorFilter(mPaint.color, PorterDuff.Mode.DST_IN)
            mDrawable?.bounds = mRect
            if (mSelectedText != null && mSelectedFraction > 0) {
                canvas.save()
                // Full selection turns the icon upside down.
                canvas.rotate(mSelectedFraction * 180f, mRect.exactCenterX(), mRect.exactCenterY())
                mDrawable?.draw(canvas)
                canvas.restore()
            } else {
                mDrawable?.draw(canvas)
            }
        }
        val y = mRectFButton.centerY() + mTextHeight / 2

        if (!alternativeText.isEmpty()) {
            // The label is clipped to the area left of the icon.
            mRectF.set(mRectFButton.left, mRectFButton.top, mRectFButton.right - mIconWidth, mRectFButton.bottom)
            canvas.clipRect(mRectF)
            canvas.drawText(alternativeText, mPadding.toFloat(), y - if (mSelectedText != null) height * mSelectedFraction else 0f, mPaint)
        }
        else if (mText != null) {
            mRectF.set(mRectFButton.left, mRectFButton.top, mRectFButton.right - mIconWidth, mRectFButton.bottom)
            canvas.clipRect(mRectF)
            // The normal label rises by height times the fraction while the selected label rises
            // from one height below. At 0.5, each is half a height from the centre. The normal
            // label is skipped once the fraction reaches 1.
            if (mSelectedText == null || mSelectedFraction < 1f) {
                canvas.drawText(mText!!,
                        mPadding + (mTextWidth - mPaint.measureText(mText)) / 2,
                        y - if (mSelectedText != null) height * mSelectedFraction else 0f,
                        mPaint)
            }
            if (mSelectedText != null && mSelectedFraction > 0) {
                canvas.drawText(mSelectedText!!,
                        mPadding + (mTextWidth - mPaint.measureText(mSelectedText)) / 2,
                        y + height * (1 - mSelectedFraction),
                        mPaint)
            }
        }
    }

    val visibleWidth: Int
        get() = if (mCompactMode == COMPACT_HOR || mCompactMode == COMPACT_HOR_VERT)
                Math.ceil(((mIconWidth + mTextWidth + mPadding) * mOpenFraction).toDouble()).toInt()
            else
                Math.ceil((mIconWidth + (mTextWidth + mPadding) * mOpenFraction).toDouble()).toInt()

    val widths: Pair<Int, Int>
        get() {
            val collapsedWidth = if (mCompactMode == COMPACT_HOR || mCompactMode == COMPACT_HOR_VERT) 0 else mIconWidth
            // Vertical compact modes report -1 as the open width.
            val openWidth = if (mCompactMode == COMPACT_VERT || mCompactMode == COMPACT_HOR_VERT) -1 else (mIconWidth + (mTextWidth + mPadding)).toInt()
            return Pair(collapsedWidth, openWidth)
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val p = parent
        if (p is ViewGroup) {
            mIndex = p.indexOfChild(this)
        }
    }

    fun setFullWidth(w: Float) {
        Log.e(javaClass.simpleName, "F ${w} ${mText}")
        // Fixes the label width to w minus the icon and padding, then rebuilds the rectangle and
        // redraws.
        mMaxWidth = w.toInt()
        setTextWidth()
        updateRectButton()
        invalidate()
    }

    // The button is unfocusable only when it is fully closed in a horizontal compact mode, which
    // is when its visible width is zero.
    fun canFocused(): Boolean =
            mOpenFraction != 0f || (mCompactMode != COMPACT_HOR && mCompactMode != COMPACT_HOR_VERT)

    companion object {
        const val COMPACT_NONE = 0
        const val COMPACT_HOR = 1
        const val COMPACT_VERT = 2
        const val COMPACT_HOR_VERT = 3
    }
}
