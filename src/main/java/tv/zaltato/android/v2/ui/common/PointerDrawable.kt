/*
 * A drawable that pre-renders a pointer shape into a bitmap and draws it with an optional blurred
 * shadow and a centred text label. The shape is a rounded box with a bottom notch in mode 0 and a
 * downward triangle otherwise. setBounds tracks position and size and rebuilds the bitmap only
 * when the size changes. makePath renders the path and then has makeShadow derive the shadow from
 * the pointer's alpha. The color and elevation setters trigger the same rebuild, and pointerAlpha
 * scales the pointer, shadow and text at draw time.
 */
package tv.zaltato.android.v2.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.ContextCompat
import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.utils.V2Helper

class PointerDrawable(context: Context, color: Int = ContextCompat.getColor(context, R.color.colorAccent)) : Drawable() {

    /**
     * Pixels per dp, used to scale the corner radii, notch, blur and text size.
     */
    private var mDp: Float = 0f
    private val mPaint: Paint
    private var mPointer: Bitmap? = null
    private var mPointerShadow: Bitmap? = null
    private var mMode = 0
    private val colorShadow: Int

    private var x = 0f
    private var y = 0f
    private var width = 0f
    private var height = 0f

    val centerX: Float get() = x + width / 2
    val centerY: Float get() = y + height / 2

    private var mString = ""
    /**
     * Height of the digit "0" at 16dp, used to centre the label vertically.
     */
    private var mTextHeight16: Float = 0f
    private val mPathPointer: Path
    var pointerAlpha = 1f

    var elevation: Float = 0f
        set(value) {
            if (value != field) {
                field = value
                makeShadow(bounds.width().toFloat(), bounds.height().toFloat())
            }
        }

    var color: Int = color
        set(value) {
            if (field != value) {
                field = value
                makePath(width, height)
            }
        }

    init {
        val res = context.resources
        mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, res.displayMetrics)

        colorShadow = ContextCompat.getColor(context, R.color.black)

        mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            typeface = Typefaces.getTypefase(true)
            textSize = 16 * mDp
            val rect = Rect()
            getTextBounds("0", 0, 1, rect)
            mTextHeight16 = rect.height().toFloat()
        }

        mPathPointer = Path()
        makePath(bounds.width().toFloat(), bounds.height().toFloat())
    }

    override fun draw(canvas: Canvas) {
        if (mPointerShadow != null && mPointer != null && pointerAlpha > 0) {
            mPaint.color = colorShadow
            // The shadow bitmap is alpha-only, so it takes the black paint colour. Elevation 1
            // with pointerAlpha 1 gives alpha 127. The shadow is wider than the pointer by the
            // blur, so shifting left by half the width difference centres it horizontally.
            mPaint.alpha = (elevation * 127.5 * pointerAlpha).toInt()
            canvas.drawBitmap(mPointerShadow!!, x - (mPointerShadow!!.width - (mPointer?.width
                    ?: 0))/ 2, y, mPaint)
        }

        if (mPointer != null && pointerAlpha > 0) {
            mPaint.alpha = (255 * pointerAlpha).toInt()
            canvas.drawBitmap(mPointer!!, x, y, mPaint)
            if (elevation > 0) {
                // Darkens the pointer in place: SRC_ATOP limits the black to the pointer's own
                // pixels, with alpha elevation × 30.6, which is 30 at elevation 1.
                mPaint.colorFilter = PorterDuffColorFilter(0xFF000000.toInt(), PorterDuff.Mode.SRC_ATOP)
                mPaint.alpha = (elevation * 30.599998f).toInt()
                canvas.drawBitmap(mPointer!!, x, y, mPaint)
                mPaint.colorFilter = null
            }
        }

        // The factor runs from 0.7 when pointerAlpha is 0 to 1.0 when it is 1. The text is drawn
        // even when the pointer itself is hidden.
        mPaint.color = V2Helper.getColor(0.7f + 0.3f * pointerAlpha, 0xFFFFFFFF.toInt())
        canvas.drawText(mString, centerX - mPaint.measureText(mString) / 2, centerY - mDp * 2 + mTextHeight16 / 2, mPaint)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Suppress("OverridingDeprecatedMember")
    override fun getOpacity(): Int {
        return 0
    }

    /**
     * Compares against the current bounds before super.setBounds replaces them, so pure moves
     * reuse the existing bitmap.
     */
    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        if (w != bounds.width() || bottom - top != bounds.height())
            makePath(w.toFloat(), (bottom - top).toFloat())

        x = left.toFloat()
        y = top.toFloat()
        width = w.toFloat()
        height = (bottom - top).toFloat()

        super.setBounds(left, top, right, bottom)
    }

    /**
     * Mode 0 has 4dp corner arcs at the top and a body ending at h - 4dp. A notch 4dp to each side
     * of w/2 runs down to its tip at (w/2, h). The bitmap is only rebuilt for a positive size;
     * otherwise mPointer keeps its previous image.
     */
    private fun makePath(w: Float, h: Float) {
        val rect = RectF()
        if (mMode == 0) {
            mPathPointer.reset()
            rect.set(0f, 0f, 4 * mDp, 4 * mDp)
            mPathPointer.arcTo(rect, 180f, 90f, true)
            rect.set(w - 4 * mDp, 0f, w, 4 * mDp)
            mPathPointer.arcTo(rect, 270f, 90f, false)
            rect.set(w - 4 * mDp, h - 8 * mDp, w, h - 4 * mDp)
            mPathPointer.arcTo(rect, 0f, 90f, false)
            mPathPointer.lineTo(4 * mDp + w / 2, h - 4 * mDp)
            mPathPointer.lineTo(w / 2, h)
            mPathPointer.lineTo(w / 2 - 4 * mDp, h - 4 * mDp)
            rect.set(0f, h - 8 * mDp, 4 * mDp, h - 4 * mDp)
            mPathPointer.arcTo(rect, 90f, 90f, false)
            mPathPointer.close()
        } else {
            mPathPointer.reset()
            mPathPointer.lineTo(w, 0F)
            mPathPointer.lineTo(w / 2, h)
            mPathPointer.close()
        }

        if (w > 0 && h > 0) {
            val bmp = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            mPaint.color = color
            canvas.drawPath(mPathPointer, mPaint)
            mPointer = bmp
            makeShadow(w, h)
        }
    }

    private fun makeShadow(w: Float, h: Float) {
        if (mPointer != null && elevation > 0) {
            val paint = Paint()
            // The blur radius is elevation × 3dp. extractAlpha returns a mask enlarged by the
            // blur, which draw centres horizontally using the width difference.
            paint.maskFilter = BlurMaskFilter(elevation * mDp * 3, BlurMaskFilter.Blur.NORMAL)
            val offset = IntArray(2)
            val extraPointer = mPointer!!.extractAlpha(paint, offset)
            val blackPaint = Paint()
            blackPaint.color = 0xFF000000.toInt()
            mPointerShadow = extraPointer
        } else {
            mPointerShadow = null
        }
    }

    fun setValue(value: String) {
        mString = value
    }

    fun setSize(w: Float, h: Float) {
        val x = this.x
        val y = this.y
        // Keeps the top-left corner. makePath runs again after setBounds, so the bitmap is rebuilt
        // even when the size is unchanged.
        setBounds(x.toInt(), y.toInt(), (x + w).toInt(), (y + h).toInt())
        makePath(w, h)
    }

    /**
     * Keeps the current size and truncates the coordinates to whole pixels.
     */
    fun setCoords(x: Float, y: Float) = setBounds(x.toInt(), y.toInt(), (x + width).toInt(), (y + height).toInt())

    /**
     * Only stores the mode; the new shape appears at the next makePath, after a size or colour
     * change.
     */
    fun setMode(value: Int) {
        mMode = value
    }

    /**
     * Assigning `bounds` goes through setBounds, so x and y follow the offset, which is truncated
     * to whole pixels.
     */
    fun offset(x: Float, y: Float) {
        val bnd = bounds
        bnd.offset(x.toInt(), y.toInt())
        bounds = bnd
    }
}
