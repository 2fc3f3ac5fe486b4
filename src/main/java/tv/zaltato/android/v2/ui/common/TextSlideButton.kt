/*
 * A focusable button that draws a text label with an optional icon pinned to its right edge, and
 * slides the label in from the left as openFraction grows from 0 to 1. The view always measures
 * its full width. setX then shifts the view left by the hidden part, so the revealed content
 * begins at the requested x. onDraw and getFocusRectF both offset the text by its hidden share, so
 * the focus highlight matches what is shown.
 */
package tv.zaltato.android.v2.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue

import androidx.core.content.ContextCompat

import kotlin.jvm.JvmOverloads

import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.utils.V2Helper

class TextSlideButton @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : FocusableView(context,
        attrs, defStyleAttr) {
    private val mPaint: Paint
    private var mText: String = ""
    private var mDrawable: Drawable? = null
    private var mTextHeight: Int = 0
    private var textSize: Float = 0f
    var drawableSize: Float = 0f

    private var defX: Float = 0f

    /**
     * Expected range is 0 to 1. On a change, the stored x is reapplied so the shift in setX
     * follows the new visibleWidth.
     */
    var openFraction: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                x = defX
                invalidate()
            }
        }

    // Shifts the view left so that only the visible part stays at the requested position
    override fun setX(x: Float) {
        // The requested position is kept so that later openFraction changes can recompute the
        // shift from it.
        defX = x
        super.setX(defX - (width - visibleWidth))
    }

    private var drawablePadding: Int

    init {
        val resources = getResources()
        drawableSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics)
        mText = ""
        mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context,
                    tv.zaltato.android.R.color.white)
            typeface = Typefaces.getTypefase(true)
        }
        drawablePadding = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f,
                        resources.getDisplayMetrics()).toInt()
        setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20f, resources.getDisplayMetrics()))
        setPadding(drawablePadding, drawablePadding, drawablePadding, drawablePadding)
        // The 16dp value only sets the inner padding on every side; after this the gap between
        // icon and text is zero.
        drawablePadding = 0
        clip = true
    }

    /**
     * Text height is taken from the bounds of "0" once per size change, and onDraw uses it to
     * centre the baseline vertically.
     */
    private fun setTextSize(value: Float) {
        if (textSize != value) {
            textSize = value
            val bounds = Rect()
            mPaint.textSize = textSize
            mPaint.getTextBounds("0", 0, 1, bounds)
            mTextHeight = bounds.height()
        }
    }

    /**
     * Example: 100px of text, a 24px icon and openFraction 0.5 give 74px; padding is not included.
     */
    val visibleWidth: Float
        get() {
            val textWidth = mPaint.measureText(mText)
            return textWidth * openFraction + if (mDrawable != null) {
                drawableSize + drawablePadding * openFraction
            } else {
                0f
            }
        }

    /**
     * Measured width always fits the whole label, whatever openFraction is. Height is padding plus
     * icon size only, so with no icon it is just the vertical padding.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        var width = 0 + paddingLeft + paddingRight
        var height = 0 + paddingTop + paddingBottom
        if (mDrawable != null) {
            mDrawable!!.setBounds(0, 0, drawableSize.toInt(), drawableSize
                    .toInt())
            width += drawableSize.toInt() + drawablePadding
            height += drawableSize.toInt()
        }
        setMeasuredDimension(width + mPaint.measureText(mText).toInt(),
                height)
    }

    /**
     * Starts where onDraw begins the text, so the highlight covers only the revealed part.
     */
    override fun getFocusRectF(canvas: Canvas): RectF {
        return mRectF.apply {
            set((mPaint.measureText(mText) + drawablePadding) * (1 - openFraction), 0f, width.toFloat(), height.toFloat())
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mDrawable != null) {
            // Alpha runs from 178 unfocused to 255 when mFocusedFraction reaches 1.
            mDrawable!!.setAlpha((255 * (0.7f + 0.3f * mFocusedFraction))
                    .toInt())
            // Size comes from the bounds set in onMeasure; only the position is set here.
            mDrawable!!.getBounds().offsetTo(
                    (getWidth() - paddingRight - drawableSize)
                            .toInt(), paddingTop)
            mDrawable!!.draw(canvas)
            canvas.save()
            // Text is clipped to the area left of the icon, so sliding text never draws over it.
            mRectF.set(
                    0f,
                    0f,
                    (mDrawable!!.getBounds().left - drawablePadding).toFloat(),
                    getHeight().toFloat())
            canvas.clipRect(mRectF)
        }
        mPaint.setAlpha((255 * (0.7f + 0.3f * mFocusedFraction)).toInt())
        // At openFraction 0 the text starts a full text width to the right, inside the clipped-out
        // icon area; at 1 it starts at paddingLeft.
        canvas.drawText(
                mText,
                paddingLeft + (mPaint.measureText(mText) + drawablePadding)
                        * (1 - openFraction),
                (height + mTextHeight) / 2f, mPaint)
        if (mDrawable != null) {
            canvas.restore()
        }
    }

    fun setDrawable(resourceId: Int) {
        // mutate keeps setAlpha in onDraw from changing other users of the same resource. A new
        // layout lets onMeasure set the icon bounds.
        mDrawable = V2Helper.getDrawable(getContext(), resourceId)?.mutate()
        requestLayout()
    }

    fun setText(resourceId: Int) {
        // The measured width depends on the text width, so a new layout is needed.
        mText = resources.getString(resourceId)
        requestLayout()
    }
}
