/*
 * Draws a small shield-shaped toggle icon with a text label next to it, positioned by offset
 * instead of by Drawable bounds. Setting mChecked or mFocus starts a ValueAnimator that moves
 * mCheckedFraction or mFocusFraction from its current value toward 1 or 0. Each fraction setter
 * calls the invalidate callback, so the host redraws on every animation frame. draw paints a focus
 * halo, then the shield, where an even-odd cut-out morphs from an inner hole into a check mark,
 * then the label. contains hit-tests a box around the icon and label from the same offset.
 */
package tv.zaltato.android.v2.ui.right.devices

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.TypedValue

import androidx.core.content.ContextCompat

import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces

class DeviceSliderSwitch(context: Context, private val colorAccent: Int, private val invalidate: () -> Unit) : Drawable() {

    /**
     * Only a real change acts. Any running check animation is cancelled and restarted from the
     * current fraction, so toggling mid-animation reverses smoothly instead of jumping.
     */
    var mChecked: Boolean = false
        set(value) {
            if (field != value) {
                field = value

                mCheckAnimator.cancel()
                mCheckAnimator.setFloatValues(mCheckedFraction, if (value) 1f else 0f)
                mCheckAnimator.start()
            }
        }

    /**
     * Check progress: 0 is unchecked and 1 is checked. It drives the shape morph in drawCheck, and
     * the equality guard skips redundant redraws.
     */
    var mCheckedFraction: Float = 0f
        set(value) {
            if (field == value)
                return

            field = value
            invalidate.invoke()
        }

    /**
     * Focus progress from 0 to 1. It grows the halo radius and raises icon and text alpha from 70%
     * to 100%.
     */
    var mFocusFraction: Float = 0f
        set(value) {
            if (field == value)
                return

            field = value
            invalidate.invoke()
        }

    private var mWidth: Float = 0f
    /**
     * Top-left of the 20dp icon as set by offset; draw and contains both read these values.
     */
    private var x: Float = 0f
    private var y: Float = 0f
    private val mDp: Float
    private val colorFocus: Int
    /**
     * Pixel height of the glyph "0" at label size, used to centre the text vertically on the icon.
     */
    private val mTextHeigth: Int

    private val mPaint: Paint
    private val mPath: Path

    private var text: String
    private val mFocusAnimator: ValueAnimator
    private val mCheckAnimator: ValueAnimator

    var mFocus: Boolean = false
        set(value) {
            if (field != value) {
                field = value

                mFocusAnimator.cancel()
                mFocusAnimator.setFloatValues(mFocusFraction, if (value) 1f else 0f)
                mFocusAnimator.start()
            }
        }

    init {
        val resources = context.resources
        // Pixels per dp; every coordinate below is a multiple of this.
        mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
        colorFocus = ContextCompat.getColor(context, R.color.hover)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = colorAccent
        paint.typeface = Typefaces.getTypefase(true)
        paint.textSize = (16 * mDp).toFloat()
        val bounds = Rect()
        paint.getTextBounds("0", 0, 1, bounds)
        mTextHeigth = bounds.height()
        mPaint = paint

        mPath = Path()
        text = context.getString(R.string.right_devices_picker)

        val focusAnimator = ValueAnimator()
        // Listeners write through the fraction setters, so each frame triggers invalidate.
        focusAnimator.addUpdateListener { valueAnimator -> mFocusFraction = valueAnimator.animatedValue as Float }
        mFocusAnimator = focusAnimator

        val checkAnimator = ValueAnimator()
        checkAnimator.addUpdateListener { valueAnimator -> mCheckedFraction = valueAnimator.animatedValue as Float }
        mCheckAnimator = checkAnimator
    }

    override fun draw(canvas: Canvas) {
        drawCheck(canvas, x, y, mCheckedFraction, mFocusFraction)

        // The shared paint still holds the icon's color and alpha from drawCheck, so both are set
        // again before the text is drawn.
        mPaint.color = 0xffffffff.toInt()
        mPaint.alpha = (255 * (0.7 + 0.3 * mFocusFraction)).toInt()
        // The baseline sits 32dp right of the icon origin, at the icon's 10dp centre line plus
        // half the glyph height.
        canvas.drawText(text, x + 32 * mDp, y + 10 * mDp + mTextHeigth / 2, mPaint)
    }

    fun offset(x: Float, y: Float) {
        this.x = x

        this.y = y
    }

    private fun drawCheck(canvas: Canvas, posX: Float, posY: Float, enabledFraction: Float, focusedFraction: Float) {
        // Halo centred on the icon. Its radius grows from 0 to 20dp and its alpha from 0 to 30% as
        // focus rises.
        if (focusedFraction > 0) {
            mPaint.color = colorFocus
            mPaint.alpha = (0.3 * 255 * mFocusFraction).toInt()
            canvas.drawCircle(posX + 10 * mDp, posY + 10 * mDp, 20 * mDp * focusedFraction, mPaint)
        }

        mPaint.color = 0xffffffff.toInt()
        mPaint.alpha = (255 * (0.7 + 0.3 * mFocusFraction)).toInt()
        mPath.reset()

        // Outer shield in a 20x20dp box: pointed top at (10,0), sides down to y 9.09, and two
        // cubics meeting at the bottom point (10,20).
        mPath.moveTo(posX + 2 * mDp, posY + 3.64f * mDp)
        mPath.lineTo(posX + 10 * mDp, posY)
        mPath.lineTo(posX + 18 * mDp, posY + 3.64f * mDp)
        mPath.lineTo(posX + 18 * mDp, posY + 9.09f * mDp)
        mPath.cubicTo(posX + 18 * mDp, posY + 14.06f * mDp, posX + 14.8f * mDp, posY + 18.41f * mDp, posX + 10 * mDp, posY + 20 * mDp)
        mPath.cubicTo(posX + 5.2f * mDp, posY + 18.41f * mDp, posX + 2 * mDp, posY + 14.06f * mDp, posX + 2 * mDp, posY + 9.09f * mDp)
        mPath.close()

        // Upper half of the progress draws a check mark from the anchor at (8,15). ef maps 0.5..1
        // onto 0..1; for example, 0.75 gives ef 0.5, so the long stroke spans 3.5dp on each axis.
        if (enabledFraction >= 0.5f) {
            // 0.5..1 confirm latest part
            val ef = (enabledFraction - 0.5f) * 2

            mPath.moveTo(posX + 8 * mDp, posY + 15 * mDp)
            mPath.rLineTo(-4 * mDp * ef, -4 * mDp * ef)
            mPath.rLineTo(1 * mDp, -1 * mDp)
            mPath.rLineTo(3 * mDp * ef, 3 * mDp * ef)
            mPath.rLineTo(7 * mDp * ef, -7 * mDp * ef)
            mPath.rLineTo(1 * mDp, 1 * mDp)
            mPath.rLineTo(-7 * mDp * ef, 8 * mDp * ef)

            mPath.close()
        } else {
            // 0..0.5 moving extra point
            val ef = 1f - (0.5f - enabledFraction) * 2

            mPath.moveTo(posX + (2.8f + 6.4f * ef) * mDp, posY + (4.27f + 5.09f * ef) * mDp)
            mPath.lineTo(posX + 10 * mDp, posY + (1 + 9 * ef) * mDp)
            mPath.lineTo(posX + (17.2f - 6.4f * ef) * mDp, posY + (4.27f + 5.09f * ef) * mDp)
            mPath.lineTo(posX + (17.2f - 6.4f * ef) * mDp, posY + (9.18f + 0.73f * ef) * mDp)
            mPath.cubicTo(posX + (17.2f - 6.4f * ef) * mDp, posY + (13.86f - 3.66f * ef) * mDp, posX + (14.06f - 3.11f * ef) * mDp, posY + (17.98f - 7.74f * ef) * mDp, posX + (10 * mDp), posY + (19 - 8 * ef) * mDp)
            mPath.cubicTo(posX + (5.94f + 3.11f * ef) * mDp, posY + (17.98f - 7.74f * ef) * mDp, posX + (2.8f + 6.4f * ef) * mDp, posY + (13.86f - 3.66f * ef) * mDp, posX + (2.8f + 6.4f * ef) * mDp, posY + (9.18f + 0.73f * ef) * mDp)

            mPath.close()
        }

        // EVEN_ODD turns the overlapping second subpath into a hole, which produces both the
        // outline look and the cut-out check mark.
        mPath.fillType = Path.FillType.EVEN_ODD
        canvas.drawPath(mPath, mPaint)
    }

    fun contains(x: Float, y: Float): Boolean {
        // The horizontal hit range runs from the icon origin to the label's end. The vertical
        // range runs from 16dp above the origin to 26dp below, wider than the 20dp icon.
        val right = this.x + 32 * mDp + mPaint.measureText(text)

        if (x >= this.x && x <= right && y >= this.y - 16 * mDp && y <= this.y + 26 * mDp) {
            return true
        }

        return false
    }

    /**
     * Reports UNKNOWN opacity. The alpha and color-filter requests below are ignored, because
     * paint alpha comes only from the focus fraction.
     */
    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }
}
