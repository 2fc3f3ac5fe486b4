/*
 * Draws one vote option as a 64 dp row: a focus-tinted background, a ring with a growing centre
 * dot for the chosen state, and the title. In result mode it also draws a percentage and a bar.
 * Three public flags, mFocused, mSelected and enable, each drive a private 0-to-1 fraction through
 * their own ValueAnimator. Every fraction setter invalidates the view, so onDraw always reads the
 * current animation state. Setting item copies its vote flag into mSelected. showResult has no
 * setter, so a change appears only at the next redraw.
 */
package tv.zaltato.android.v2.ui.right.social

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.data.Votes
import tv.zaltato.android.v2.utils.V2Helper

class SocialVoteItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
    View(context, attrs, defStyleAttr){
    var item: Votes.VoteItem? = null
        set(value) {
            // A new item starts the select animation whenever its vote flag differs from the
            // previous state.
            field = value
            mSelected = value != null && value.vote
            invalidate()
        }
    private var mFocusFraction = 0f
        set(value) {
            if (field != value) {
                field = value; invalidate()
            }
        }
    var mFocused = false
        set(value) {
            if (field != value) {
                field = value
                mFocusAnimator.cancel()
                // Starting from the current fraction, not from 0 or 1, lets a reversal in
                // mid-animation continue smoothly.
                mFocusAnimator.setFloatValues(mFocusFraction, if (value) 1f else 0f)
                mFocusAnimator.start()
            }
        }

    private var mSelectFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    var mSelected = false
        set(value) {
            if (field != value) {
                field = value
                mSelectAnimator.cancel()
                mSelectAnimator.setFloatValues(mSelectFraction, if (value) 1f else 0f)
                mSelectAnimator.start()
            }
        }

    private val mEnableAnimator: ValueAnimator
    /**
     * Starts at 1 to match enable's initial true, so no fade runs on creation.
     */
    private var mEnableFraction = 1.0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    var enable: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                mEnableAnimator.cancel()
                mEnableAnimator.setFloatValues(mEnableFraction, if (value) 1.0f else 0f)
                mEnableAnimator.start()
            }
        }

    var showResult = false

    private val mPaint: Paint
    private val mFocusColor: Int
    private val mFocusAnimator: ValueAnimator
    private val mSelectAnimator: ValueAnimator
    private val mRect: Rect
    /**
     * Number of pixels per dp. Every size in the drawing code is a multiple of it.
     */
    private val mDp: Float = 
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    /**
     * Pixel height of the glyph "0" at 20 dp. It is used to centre text vertically, and the text
     * size stays at 20 dp afterwards.
     */
    private var mTextHeight20: Int = 0

    init {
        mFocusColor = ContextCompat.getColor(context, R.color.hover_light)
        mRect =
            Rect()

        mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint.color = Color.WHITE
        mPaint.typeface = Typefaces.getTypefase(true)
        val bounds = Rect()
        mPaint.textSize = 20 * mDp
        mPaint.getTextBounds("0", 0, 1, bounds)
        mTextHeight20 = bounds.height()
        mFocusAnimator = ValueAnimator()
        mFocusAnimator.addUpdateListener {
            mFocusFraction = it.animatedValue as Float
        }
        mSelectAnimator = ValueAnimator()
        mSelectAnimator.addUpdateListener {
            mSelectFraction = it.animatedValue as Float
        }
        // Only the select animation has an explicit duration. Focus and enable use the
        // ValueAnimator default.
        mSelectAnimator.duration = 150L
        mEnableAnimator = ValueAnimator()
        mEnableAnimator.addUpdateListener{
            mEnableFraction = it.animatedValue as Float
        }
        // The row fills the parent's width, and its height is fixed at 64 dp.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (64 * mDp).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        if (mFocusFraction > 0) {
            // The background is painted only while focus is partly or fully on, using a colour
            // that V2Helper.getColor derives from the fraction and the hover colour.
            mPaint.setColor(V2Helper.getColor(mFocusFraction, mFocusColor))
            canvas.getClipBounds(mRect)
            canvas.drawRect(mRect, mPaint)
        }
        if (item != null) {
            mPaint.color = Color.WHITE
            // Ring alpha ranges from 0.3 when disabled up to 1.0. Focus adds at most the enable
            // fraction, so a disabled focused row stays at 0.3 (76). An enabled unfocused row gets
            // 0.7 (178), and an enabled focused row gets 1.0 (255).
            mPaint.alpha = (255f * (0.3f + 0.4f * mEnableFraction + mFocusFraction.coerceAtMost(mEnableFraction) * 0.3f)).toInt()
            mPaint.style = Paint.Style.STROKE
            mPaint.strokeWidth = 2 * mDp
            canvas.drawCircle(32 * mDp, 32 * mDp, 8 * mDp, mPaint)
            mPaint.strokeWidth = 0f
            mPaint.style = Paint.Style.FILL
            // The dot radius grows from 0 to 4 dp as the select fraction rises.
            canvas.drawCircle(32 * mDp, 32 * mDp, 4 * mDp * mSelectFraction, mPaint)
            // Text alpha goes from 0.7 to 1.0 with focus and does not depend on enable.
            mPaint.alpha = (255f * (0.7f + mFocusFraction * 0.3f)).toInt()
            if (! showResult)
                canvas.drawText(item!!.title, 72 * mDp,
                    (height + mTextHeight20) / 2f, mPaint)
            else{
                // The text is raised 10 dp to leave room for the bar drawn 10 dp below the
                // baseline.
                val baseline = (height + mTextHeight20) / 2f - 10 * mDp
                canvas.drawText(item!!.title, 72 * mDp, baseline, mPaint)
                val s = Math.round(item!!.getValueInPercents()).toString() + '%'
                // The percentage is right-aligned, 16 dp in from the right edge.
                canvas.drawText(s, width - 16 * mDp - mPaint.measureText(s), baseline, mPaint)
                // The bar thickens from 2 dp to 4 dp as focus comes on.
                mPaint.strokeWidth = 2 * mDp + mFocusFraction * 2 * mDp
                val alpha = mPaint.alpha
                // The track runs from 72 dp to the width minus 16 dp, so it ends below the
                // percentage's right edge.
                val maxWidth = width - 88 * mDp
                // The track is drawn at 30% alpha. The saved text alpha is restored afterwards for
                // the filled part.
                mPaint.alpha = (0.3f * 255).toInt()
                canvas.drawLine(72*mDp, baseline + 10 * mDp, 72 * mDp + maxWidth, baseline + 10 * mDp, mPaint)
                // For example, a value of 25 on a 200 px track fills 50 px.
                val length = maxWidth * (item!!.getValueInPercents() / 100)
                mPaint.alpha = alpha
                canvas.drawLine(72*mDp, baseline + 10 * mDp, 72 * mDp + length, baseline + 10 * mDp, mPaint)
                mPaint.strokeWidth = 0f
            }
        }
    }
}
