/*
 * Draws one day tab: a 40dp-tall shape with rounded top corners, with white text centred over it.
 * The shape is filled with the accent colour scaled by mCheckedFraction, then with the hover
 * colour scaled by mFocusFraction. setWidth builds the shape once at the origin, and offset only
 * records where to place it, so setWidth must run before draw.
 */
package tv.zaltato.android.v2.ui.right.devices

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.TypedValue

import androidx.core.content.ContextCompat

import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.utils.V2Helper

class DeviceSliderDay(context: Context, private val colorAccent: Int) : Drawable() {
    private val mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics)
    private val colorFocusChecked = ContextCompat.getColor(context, R.color.hover)
    private val mTextHeigth: Int
    private val mTextY: Float
    private var x = 0f
    private var y = 0f
    private var mWidth = 0f

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorAccent
        typeface = Typefaces.getTypefase(true)
        textSize = 16f*mDp
    }

    private val mPathDay = Path()
    private val mPath = Path()
    private val mMatrix = Matrix()
    var text = ""
    var mCheckedFraction = 0f
    var mFocusFraction = 0f

    override fun setAlpha(alpha: Int) {

    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

    override fun draw(canvas: Canvas) {
        if (mCheckedFraction > 0f || mFocusFraction > 0f) {
            mMatrix.reset()
            mMatrix.postTranslate(x, y)
            // The base path stays at the origin and a translated copy goes into mPath, so repeated
            // offsets never build up.
            mPathDay.transform(mMatrix, mPath)
            if (mCheckedFraction > 0f) {
                mPaint.color = V2Helper.getColor(mCheckedFraction, colorAccent)
                canvas.drawPath(mPath, mPaint)
            }

            // The focus fill is painted after the checked fill, so it lies on top.
            if (mFocusFraction > 0f) {
                mPaint.color = V2Helper.getColor(mFocusFraction, colorFocusChecked)
                canvas.drawPath(mPath, mPaint)
            }

        }

        // The colour is reset to white because the fills changed the paint; the text is drawn even
        // when there is no fill.
        mPaint.color = Color.WHITE
        // For example, a width of 100 and text 30 wide places the text at x+35.
        canvas.drawText(text, x+(mWidth-mPaint.measureText(text))/2, y+mTextY, mPaint)
    }

    init {
        val mRect = Rect()
        mPaint.getTextBounds("0", 0, 1, mRect)
        mTextHeigth = mRect.height()
        // This baseline centres a digit-height glyph in the 40dp box: with 1dp = 2px and a 24px
        // digit, (80+24)/2 = 52.
        mTextY = (40*mDp+mTextHeigth)/2
    }

    fun setWidth(width: Float) {
        mWidth = width
        mPathDay.reset()
        val rf = RectF()
        rf.set(0f, 0f, 16*mDp, 16*mDp)
        // Each 16dp square yields an 8dp-radius quarter arc; the second square is shifted so its
        // right edge meets width.
        mPathDay.arcTo(rf, 180f, 90f, false)
        rf.offset(width-16*mDp, 0f)
        mPathDay.arcTo(rf, 270f, 90f, false)
        mPathDay.lineTo(width, 40*mDp)
        mPathDay.lineTo(0f, 40*mDp)
        mPathDay.close()
    }

    fun offset(x: Float, y: Float) {
        this.x = x
        this.y = y
    }
}
