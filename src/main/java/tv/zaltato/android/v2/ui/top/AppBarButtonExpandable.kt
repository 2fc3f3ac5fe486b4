/*
 * Adds a text label to the app bar button. The label is drawn in a strip outside the view's
 * bounds, offset pixels wide: to the right normally and to the left when reversed. A nonzero
 * offset turns clipping off so the strip can show, and zero turns it back on. The label defaults
 * to the app name and is ellipsized once it reaches 200dp. The text sits in a fixed 200dp slot
 * anchored to the strip's far edge, so growing the offset slides it out from the button's edge.
 */
package tv.zaltato.android.v2.ui.top

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import tv.zaltato.android.R

class AppBarButtonExpandable @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppBarButton(context, attrs, defStyleAttr) {

    val m1dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            1f,
            context.resources.displayMetrics)

    /**
     * Width of the text slot in pixels, for example 400 at a density of 2.
     */
    val expandWidth = 200f * m1dp

    var offset: Int = 0
        set(value) {
            if (field != value) {
                // Clipping is only restored when the strip is fully collapsed.
                clip = value == 0
                field = value
                invalidate()
            }
        }

    var reversed = false

    private val mTextHeight: Int

    private val mPaint: Paint

    init {
        mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint.textSize = 24f * m1dp
        val rect = Rect()
        mPaint.getTextBounds("0", 0, 1, rect)
        // Height of a digit at 24dp, used as the cap height to centre the baseline vertically.
        mTextHeight = rect.height()
        mPaint.color = 0xffffffff.toInt()
        // Alpha 178, so the label is drawn at 70% opacity.
        mPaint.alpha = (255f * 0.7f).toInt()
    }

    /**
     * The initializer bypasses this setter, so the default app name is never ellipsized. Only
     * later assignments are measured against expandWidth.
     */
    var text: String? = context.getString(R.string.app_name)
        set(value) {
            // Null clears the label, and text narrower than the slot is kept whole. Wider text is
            // cut with an ellipsis to fit 200dp.
            if (value == null || mPaint.measureText(value) < expandWidth) {
                field = value
            } else {
                field = TextUtils.ellipsize(value,
                        TextPaint(mPaint),
                        expandWidth,
                        TextUtils.TruncateAt.END).toString()
            }
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With offset 0 or no text, only the button itself is drawn.
        if (offset > 0 && text != null) {
            if (!reversed) {
                mRectF.set(width.toFloat(), 0f, (width + offset).toFloat(), height.toFloat())
                canvas.save()
                canvas.clipRect(mRectF)
                // The slot's left edge is the strip's right edge minus expandWidth. For example,
                // width 100, offset 50 and slot 400 give x = -250, clipped to 100..150. The
                // baseline (height + mTextHeight)/2 with height 60 and mTextHeight 17 is 38.5.
                canvas.drawText(text!!, mRectF.right - expandWidth, (height + mTextHeight) / 2f, mPaint)
                canvas.restore()
            } else {
                mRectF.set((-offset).toFloat(), 0f, 0f, height.toFloat())
                canvas.save()
                canvas.clipRect(mRectF)
                // Mirror case: the text ends at -offset + expandWidth, so its right end reaches
                // the view's left edge (x = 0) when the offset equals the slot width.
                canvas.drawText(text!!, mRectF.left + expandWidth - mPaint.measureText(text!!), (height + mTextHeight) / 2f, mPaint)
                canvas.restore()
            }
        }
    }

}
