/*
 * Draws a labelled toggle switch with an animated thumb, a focus halo and a dimmed disabled state,
 * or in error mode a single line of error text instead. A click flips checked. Its setter either
 * animates mCheckFraction through mCheckAnimator or jumps straight to 0 or 1, and each change of
 * that fraction redraws. onMeasure and onDraw both branch on mErrorText, which setError sets along
 * with padding before it asks for a new layout.
 */
package tv.zaltato.android.v2.ui.right

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue

import androidx.core.content.ContextCompat

import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.ui.common.FocusableView
import tv.zaltato.android.v2.utils.V2Helper

class RightFormSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FocusableView(context, attrs, defStyleAttr) {

    var checked = false
        set(value) {
            // Changes are ignored while the control is disabled, including changes from the click
            // listener.
            if (field != value && enable) {
                field = value
                mCheckAnimator.cancel()
                if (V2Helper.checkVisibility(this)) {
                    // The animation starts from the current fraction, so a reversal in the middle
                    // of an animation carries on from where the thumb is.
                    mCheckAnimator.setFloatValues(mCheckFraction, if (value) 1f else 0f)
                    mCheckAnimator.start()
                } else {
                    mCheckFraction = if (value) 1f else 0f
                }
            }
        }

    private var mCheckFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }


    init {
        clip = true
        // The listener only runs after construction, so it can use mCheckAnimator even though that
        // is initialized after this block.
        setOnClickListener {
            checked = !checked
        }
        darkHover = true
    }

    private var mErrorText : String? = null

    private val mDp: Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        1f,
        resources.displayMetrics
    )

    private val mSwitchWidth: Float = mDp*36
    private val mSwitchLineHeight: Float = mDp*14
    private val mSwitchCircleSize: Float = mDp*20
    /**
     * Thumb diameter minus track height; half of this insets the track at each end so that the
     * thumb overhangs both ends evenly.
     */
    private val mSwitchDiff: Float = mSwitchCircleSize - mSwitchLineHeight
    private val mSwitchPaddind: Float = mDp*8
    private val mSwitchElevation: Float = mDp*2
    private val mSwitchLineColor: Int = ContextCompat.getColor(context, R.color.blue_grey_900)
    private val mSwitchCircleColor: Int = ContextCompat.getColor(context, R.color.blue_grey_500)
    private val mSwitchCircleColorEnable: Int = ContextCompat.getColor(context, R.color.colorAccent)

    private val mPath: Path = Path()
    /**
     * Pill-shaped track made of a left half circle from 90 to 270 degrees and a right half circle,
     * joined by close. With the default sizes it is 30dp long and 14dp high.
     */
    private val mPathLine: Path = Path().apply {
        arcTo(
            RectF(
                0f,
                0f,
                mSwitchLineHeight,
                mSwitchLineHeight
            ), 90f, 180f, true )
        arcTo(
            RectF(
                mSwitchWidth - mSwitchDiff - mSwitchLineHeight,
                0f,
                mSwitchWidth - mSwitchDiff,
                mSwitchLineHeight
            ), 270f, 180f, false )
        close()
    }
    private val mMatrixTransform: Matrix = Matrix()
    private val mPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
    }
    private var mTextHeight20: Int = 0
    private var mTextHeight16: Int = 0
    private val mTextPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typefaces.getTypefase(true)
        val bounds = Rect()
        textSize = 20 * mDp
        getTextBounds("0", 0, 1, bounds)
        mTextHeight20 = bounds.height()
        textSize = 16 * mDp
        getTextBounds("0", 0, 1, bounds)
        mTextHeight16 = bounds.height()
    }
    private val mCheckAnimator : ValueAnimator = ValueAnimator().apply {
        addUpdateListener {
            mCheckFraction = it.animatedValue as Float
        }
    }

    var text = ""
        set(value) {
            field = value
            requestLayout()
        }

    /**
     * Shadow centred 1dp below its origin with a 12dp radius; onDraw moves it onto the thumb with
     * a local matrix.
     */
    private var mShaderGradient = RadialGradient(
        0f, mSwitchElevation / 2,  mSwitchCircleSize / 2 + mSwitchElevation,
        Color.BLACK, Color.TRANSPARENT, Shader.TileMode.MIRROR
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Both branches measure at 20dp, the size used for drawing and for mTextHeight20. The
        // normal width is the label plus 16dp of padding plus the 36dp switch, which matches the
        // 52dp label x in onDraw.
        val w = if (mErrorText == null) {
            mTextPaint.textSize = 20*mDp
            mTextPaint.measureText(text) + mSwitchPaddind * 2 + mSwitchWidth
        } else {
            mTextPaint.textSize = 20*mDp
            mTextPaint.measureText(mErrorText!!) + 32*mDp
        }
        setMeasuredDimension(w.toInt(), measuredHeight)
    }

    internal var mPoint = Point()

    override fun onDraw(canvas: Canvas) {
        if (mErrorText == null) {
            val saveCount = canvas.saveCount
            if (enableFraction < 1) {

                // At enableFraction 0 the layer alpha is 96, rising to 255 at 1.
                canvas.getClipBounds(mRect)

                V2Helper.saveLayerAlpha(
                    canvas,
                    mRect.left.toFloat(),
                    mRect.top.toFloat(),
                    mRect.right.toFloat(),
                    mRect.bottom.toFloat(),
                    (255 * (0.38 + 0.62 * enableFraction)).toInt()
                )
            }

            // The color is reset on each frame because the error branch leaves it at mErrorColor.
            mTextPaint.color = Color.WHITE
            mTextPaint.alpha = (255 * (0.7f + 0.3f * mFocusedFraction)).toInt()
            canvas.drawText(
                text,
                mSwitchWidth + mSwitchPaddind + mSwitchPaddind,
                ((height + mTextHeight20) / 2).toFloat(),
                mTextPaint
            )

            val checkColor = V2Helper.getColorDiff(
                mCheckFraction,
                mSwitchCircleColor,
                mSwitchCircleColorEnable
            )
            mPaint.color = mSwitchLineColor
            mMatrixTransform.reset()
            // An 11dp offset places the track from 11 to 41dp.
            mMatrixTransform.postTranslate(
                mSwitchPaddind + mSwitchDiff / 2,
                (height - mSwitchLineHeight) / 2
            )
            mPathLine.transform(mMatrixTransform, mPath)
            canvas.drawPath(mPath, mPaint)

            val x =
                mSwitchPaddind + mSwitchCircleSize / 2 + (mSwitchWidth - mSwitchCircleSize) * mCheckFraction
            val y = height / 2f
            mPoint.set(x.toInt(), y.toInt())
            if (mFocusedFraction > 0) {
                if (darkHover) {
                    mPaint.color = mFocusColor
                }
                // The halo has alpha 76 and a radius of up to the thumb diameter; without
                // darkHover it keeps the track color set above.
                mPaint.alpha = (255 * 0.3f).toInt()
                canvas.drawCircle(x, y, mSwitchCircleSize * mFocusedFraction, mPaint)
            }

            // Setting the color also resets the alpha that was lowered for the halo.
            mPaint.color = checkColor
            mMatrixTransform.reset()
            mMatrixTransform.postTranslate(x, y)
            mShaderGradient.setLocalMatrix(mMatrixTransform)
            mPaint.setShader(mShaderGradient)
            // The shadow is drawn first, 1dp lower and 2dp larger in radius than the thumb, and
            // the shader is then cleared so the solid thumb is drawn over it.
            canvas.drawCircle(x, y + mSwitchElevation / 2, mSwitchCircleSize / 2 + mSwitchElevation, mPaint)
            mPaint.setShader(null)
            canvas.drawCircle(x, y, mSwitchCircleSize / 2, mPaint)
            // Undoes the disabled layer if one was saved; otherwise this does nothing.
            canvas.restoreToCount(saveCount)
        } else {
            super.onDraw(canvas)
            mTextPaint.color = mErrorColor
            canvas.drawText(
                mErrorText!!,
                16 * mDp,
                ((height + mTextHeight20) / 2).toFloat(),
                mTextPaint
            )
        }
    }

    fun setError(text: String?) {
        mErrorText = text
        if (text != null) {
            // Error text gets 8dp of vertical padding, and requestLayout follows because the width
            // is measured from the error text.
            setPadding(0, (8*mDp).toInt(), 0, (8*mDp).toInt())
        } else {
            clipToPadding = false
        }
        requestLayout()
    }
}
