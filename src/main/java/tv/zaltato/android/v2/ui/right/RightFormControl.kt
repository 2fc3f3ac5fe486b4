/*
 * Base view for right-side form controls. It sets a default size of 328 by 128dp and works out the
 * pixel height of the digit glyph at 20, 16 and 14dp, which subclasses use to centre text
 * vertically.
 */
package tv.zaltato.android.v2.ui.right

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup

import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.ui.common.FocusableView

open class RightFormControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FocusableView(context, attrs, defStyleAttr) {

    protected val mDp: Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        1f,
        resources.displayMetrics
    )
    protected val mPadding = mDp*16
    /**
     * Subclasses can read these but not write them; only the paint initializer below sets them,
     * and it leaves mPaint at 14dp.
     */
    protected var mTextHeight20: Float = 0f
        private set
    protected var mTextHeight16: Float = 0f
        private set
    protected var mTextHeight14: Float = 0f
        private set
    protected val mPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typefaces.getTypefase(true)
        val bounds = Rect()
        textSize = 20 * mDp
        getTextBounds("0", 0, 1, bounds)
        mTextHeight20 = bounds.height().toFloat()
        textSize = 16 * mDp
        getTextBounds("0", 0, 1, bounds)
        mTextHeight16 = bounds.height().toFloat()
        textSize = 14 * mDp
        getTextBounds("0", 0, 1, bounds)
        mTextHeight14 = bounds.height().toFloat()
    }

    init{
        layoutParams = ViewGroup.LayoutParams((328 * mDp).toInt(), (128 * mDp).toInt())
    }

    /**
     * Empty override, so nothing is drawn, not even FocusableView's drawing, unless a subclass
     * draws.
     */
    override fun onDraw(canvas: Canvas) {

    }

}
