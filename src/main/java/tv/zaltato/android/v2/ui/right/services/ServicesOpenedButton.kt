/*
 * Draws a focusable label made of a format name followed by its "active/total" counts. The focus
 * fraction from FocusableView raises the text brightness and grows an accent underline. set stores
 * the values and requests layout, onMeasure sizes the width to the text, and onDraw renders it.
 */
package tv.zaltato.android.v2.ui.right.services

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue

import androidx.core.content.ContextCompat

import java.util.Locale

import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.ui.common.FocusableView

class ServicesOpenedButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FocusableView(context, attrs, defStyleAttr) {

    /**
     * Pixels per dp; every size below is scaled by it.
     */
    val mDp = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        1f,
        resources.displayMetrics
    )
    private val mColorAccent = ContextCompat.getColor(context, R.color.accent)
    var name: String = ""
    var totalCount = 0
    var activeCount = 0
    val mTextHeight : Int
    val mPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typefaces.getTypefase(true)
        color = 0xffffffffL.toInt()
        textSize = 16 * mDp
    }

    init {
        val rect = Rect()
        // The height of the digit "0" centers the baseline at (textHeight + height) / 2; for
        // example, with a 48px view and 12px text the baseline sits at 30px.
        mPaint.getTextBounds("0", 0, 1, rect)
        mTextHeight = rect.height()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Width is the full text plus 16dp of padding on each side, while the height from super is
        // kept.
        setMeasuredDimension(
            (mPaint.measureText("$name $activeCount/$totalCount") + mDp * 32).toInt(),
            measuredHeight
        )
    }

    override fun onDraw(canvas: Canvas) {
        drawRipple(canvas)

        // White is restored on every draw because the underline step below leaves the paint set to
        // the accent color.
        mPaint.color = 0xffffffff.toInt()
        // The name fades from 0.7 to full opacity with focus, which is alpha 178 to 255.
        mPaint.alpha = (255 * (0.7f + 0.3f * mFocusedFraction)).toInt()
        canvas.drawText(name, 16 * mDp, (mTextHeight + height) / 2f, mPaint)
        // The counts stay dimmer, ranging from 0.5 to 0.8 opacity (alpha 127 to 204).
        mPaint.alpha = (255 * (0.5f + 0.3f * mFocusedFraction)).toInt()
        canvas.drawText(" $activeCount/$totalCount", 16 * mDp + mPaint.measureText(name), (mTextHeight + height) / 2f, mPaint)

        if (mFocusedFraction > 0) {
            // The underline grows outward from the center; at fraction 0.5 on a 200px view, x is
            // 50, so the line spans 50 to 150 and is 2dp thick.
            val x = width.div(2) * mFocusedFraction
            mPaint.color = mColorAccent
            mPaint.strokeWidth = 4 * mFocusedFraction * mDp
            canvas.drawLine(width.div(2).toFloat() - x, height.toFloat(), width.div(2) + x, height.toFloat(), mPaint)
        }
    }

    fun set(name: String, count: Int, active: Int) {
        // The name is uppercased with the default locale, and layout is requested because the
        // width depends on the text.
        this.name = name.uppercase(Locale.getDefault())
        totalCount = count
        activeCount = active
        requestLayout()
    }
}
