/*
 * Draws a two-handle slider pointer as a Drawable: an upper "from" marker and a lower "to" marker,
 * each a filled rounded bitmap with a white label, an optional blurred shadow and a dark overlay.
 * The owner sets mWidth, mCenterY and mPositions, then drives mPointerFraction from 0 to 1. That
 * setter rebuilds both pointer bitmaps and their shadows, and draw() only positions and composites
 * the cached bitmaps. At fraction 0 the two markers stack against the right edge. At fraction 1
 * they sit at mPositions, one above and one below the centre line, each with an arrow pointing at
 * it.
 */
package tv.zaltato.android.v2.ui.right.devices

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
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

/**
 * Both bitmap builders and makeShadow share mPaint and mPathPointer, so they must run on the
 * drawing thread and never while draw() is in progress.
 */
@Suppress("unused")
class DevicesSliderPointer(context: Context, val color: Int = ContextCompat.getColor(context, R.color.cyan_A700)) : Drawable() {
    /**
     * Pixels per dp. Every size below is written as a dp count multiplied by this value.
     */
    private val mDp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics)

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        typeface = Typefaces.getTypefase(true)
        textSize = mDp * 16
    }

    /**
     * Height of the glyph "0" at the 16dp bold text size. The label baseline formulas use it to
     * centre digits vertically.
     */
    private val mTextHeight16 = Rect().run {
        mPaint.getTextBounds("0", 0, 1, this)
        height().toFloat()
    }

    private val mPathPointer = Path()


    /**
     * mCenterY and mWidth must be set before mPositions and mPointerFraction, because those
     * setters read them.
     */
    var mCenterY = 0f
    var mWidth = 0f
    var elevation = 0f
        set(value) {
            // Shadows are rebuilt only when the value really changes. Each pointer's blur radius
            // is elevation scaled by its focus fraction.
            if (field != value) {
                field = value
                // A pointer bitmap that does not exist yet gets no shadow until it is built.
                mPointerShadowFrom = makeShadow(mPointerFrom, mFocusFractionFrom * field)
                mPointerShadowTo = makeShadow(mPointerTo, mFocusFractionTo * field)
            }
        }
    private var mPointerFrom: Bitmap? = null
    private var mPointerShadowFrom: Bitmap? = null
    private var mPointerShadowTo: Bitmap? = null
    private var mPointerTo: Bitmap? = null

    /**
     * Focus fraction runs from 0 to 1. It scales shadow size and opacity, the 12% black overlay
     * and the label alpha, from 222 at 0 to 255 at 1.
     */
    internal var mFocusFractionFrom = 0f
        set(value) {
            field = value
            mPointerShadowFrom = makeShadow(mPointerFrom, elevation * field)
        }
    internal var mFocusFractionTo = 0f
        set(value) {
            field = value
            mPointerShadowTo = makeShadow(mPointerTo, elevation * field)
        }
    /**
     * The focus fractions are updated first, which builds shadows from the old bitmaps. The
     * bitmaps are then rebuilt at height 20dp + 20dp × fraction, for example 30dp at 0.5, and the
     * shadows are rebuilt again from them.
     */
    internal var mPointerFraction = 0f
        set(value) {
            val old = field
            field = value
            // When a focus index is set, the other pointer's focus becomes 1 − fraction. It is
            // fully focused when collapsed and unfocused when fully spread.
            when (mFocusIndex) {
                0 -> mFocusFractionTo = 1f - field
                1 -> mFocusFractionFrom = 1f - field
            }
            mPointerFrom = makePathFrom(mWidth, mDp * (20f + 20f * field))
            mPointerTo = makePathTo(mWidth, mDp * (20f + 20f * field))
            mPointerShadowFrom = makeShadow(mPointerFrom, elevation * mFocusFractionFrom)
            mPointerShadowTo = makeShadow(mPointerTo, elevation * mFocusFractionTo)
            // Only a drop from a positive value to exactly 0 clears the focus index. After that,
            // later fraction changes no longer touch the focus fractions.
            if (old > 0 && value == 0f)
                mFocusIndex = -1
        }
    internal var mFocusIndex: Int = -1

    internal var mPositions: Pair<Float, Float> = Pair(0f, 0f)
        set(value) {
            // Stores left edges rather than centres, using the current mWidth. With mWidth 40 and
            // a centre of 100, the stored value is 80. getPositions adds the half width back.
            field = Pair(value.first - mWidth / 2f, value.second - mWidth / 2f)
        }

    private var mString = ""
    internal var mText: Pair<String, String> = Pair("", "")

    override fun draw(canvas: Canvas) {
        // Moves linearly from the right edge to the target. With bounds 0–400, mWidth 40 and a
        // stored left edge of 80, fraction 0 gives 360, fraction 0.5 gives 220 and fraction 1
        // gives 80.
        val fractionFrom = bounds.right - mWidth + (bounds.left + mPositions.first - (bounds.right - mWidth)) * mPointerFraction
        val fractionTo = bounds.right - mWidth + (bounds.left + mPositions.second - (bounds.right - mWidth)) * mPointerFraction
        val fractionAlphaFrom = mFocusFractionFrom
        val fractionAlphaTo = mFocusFractionTo

        // At fraction 0, "from" spans centre+8dp to centre+28dp and "to" starts at centre+28dp, so
        // the two stack into one block. At fraction 1, "from" (40dp tall) ends 2dp above the
        // centre and "to" starts 2dp below it.
        val top = mCenterY + (8 - 50 * mPointerFraction) * mDp
        val bottom = mCenterY + 28 * mDp - (2 * mDp * 13 * mPointerFraction)

        mPointerShadowFrom?.let {
            if (mFocusFractionFrom > 0) {
                // The blurred shadow is an alpha-only bitmap, so it is drawn in the paint colour.
                // Its opacity is 0.65 − 0.05 × elevation, scaled by focus. For example, elevation
                // 4 at full focus gives 114.
                mPaint.color = colorShadow
                mPaint.alpha = (255 * (0.65 - 0.05 * elevation) * fractionAlphaFrom).toInt()
                // The shadow is wider than the pointer by 2 × blur radius. Shifting it left by
                // half the difference centres it horizontally.
                canvas.drawBitmap(
                    it, fractionFrom - (
                            it.width - (mPointerFrom?.width
                                ?: 0)) / 2, top, mPaint)
            }
        }
        mPointerShadowTo?.let {
            if (mFocusFractionTo > 0) {
                mPaint.color = colorShadow
                mPaint.alpha = (255 * (0.65 - 0.05 * elevation) * fractionAlphaTo).toInt()
                canvas.drawBitmap(
                    it, fractionTo - (
                            it.width - (mPointerTo?.width
                        ?: 0)) / 2, bottom, mPaint)
            }
        }
        mPointerFrom?.let {
            mPaint.alpha = 255
            canvas.drawBitmap(it, fractionFrom, top, mPaint)
            if (mFocusFractionFrom > 0) {
                // SRC_ATOP paints black only where the pointer is opaque, darkening it by up to
                // 12% according to its focus.
                mPaint.colorFilter = PorterDuffColorFilter(0xFF000000.toInt(), PorterDuff.Mode.SRC_ATOP)
                mPaint.alpha = (255 * 0.12f * fractionAlphaFrom).toInt()
                canvas.drawBitmap(it, fractionFrom, top, mPaint)
                mPaint.colorFilter = null
            }
            val label = mText.first
            mPaint.color = Color.WHITE
            mPaint.alpha = (255 * (0.87 + 0.13 * fractionAlphaFrom)).toInt()
            // Centres the text horizontally within mWidth. The baseline is half of (a band of 20dp
            // to 32dp, growing with the fraction, plus the glyph height) below the bitmap top.
            canvas.drawText(label, fractionFrom + (mWidth - mPaint.measureText(label)) / 2, top + ((mDp * (20 + 12 * mPointerFraction)) + mTextHeight16) / 2, mPaint)

        }
        mPointerTo?.let {
            mPaint.alpha = 255
            canvas.drawBitmap(it, fractionTo, bottom, mPaint)
            if (mFocusFractionTo > 0) {
                mPaint.colorFilter = PorterDuffColorFilter(0xFF000000.toInt(), PorterDuff.Mode.SRC_ATOP)
                mPaint.alpha = (255 * 0.12f * fractionAlphaTo).toInt()
                canvas.drawBitmap(it, fractionTo, bottom, mPaint)
                mPaint.colorFilter = null
            }
            val label = mText.second
            mPaint.color = Color.WHITE
            mPaint.alpha = (255 * (0.87 + 0.13 * fractionAlphaTo)).toInt()
            // For the lower pointer, the baseline is measured up from the bitmap's bottom edge,
            // offset by half of (22dp to 34dp, minus the glyph height).
            canvas.drawText(label, fractionTo + (mWidth - mPaint.measureText(label)) / 2, bottom + (it.height - ((mDp * (22 + 12 * mPointerFraction)) - mTextHeight16) / 2), mPaint)

        }
    }

    override fun setAlpha(alpha: Int) {

    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    fun setValue(value: String) {
        mString = value
    }

    override fun getOpacity(): Int = 0

    fun getPositions(): Pair<Float, Float> = Pair(mPositions.first + mWidth / 2f, mPositions.second + mWidth / 2f)

    /**
     * Bitmaps are rebuilt only when the size changes. A pure move keeps the cached ones.
     */
    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        val changed = bounds.width() != (right - left) || bounds.height() != (bottom - top)
        super.setBounds(left, top, right, bottom)
        if (changed) {
            // Re-run the fraction setter to rebuild the pointer bitmaps for the new size
            mPointerFraction = mPointerFraction
        }
    }

    private fun makePathTo(w: Float, h: Float): Bitmap? {
        val r = RectF()

        mPathPointer.reset()
        // Top corners and the body's top edge scale with the fraction. At 0 the top is square and
        // flush, so this bitmap joins the square bottom of the "from" bitmap.
        val topCorner = 8f * mDp * mPointerFraction
        val bodyTop = 4f * mDp * mPointerFraction
        r.set(0f, bodyTop, topCorner, bodyTop + topCorner)
        mPathPointer.arcTo(r, 180f, 90f, true)
        if (mPointerFraction > 0f) {
            val arrow = 4f * mDp * mPointerFraction
            mPathPointer.lineTo(w / 2f - arrow, bodyTop)
            // The arrow's height equals bodyTop, so its tip always lands at y = 0, the top edge of
            // the bitmap.
            mPathPointer.lineTo(w / 2f, bodyTop - arrow)
            mPathPointer.lineTo(w / 2f + arrow, bodyTop)
        }
        r.set(w - topCorner, bodyTop, w, bodyTop + topCorner)
        mPathPointer.arcTo(r, 270f, 90f, false)
        val bottomCorner = 8f * mDp
        r.set(w - bottomCorner, h - bottomCorner, w, h)
        mPathPointer.arcTo(r, 0f, 90f, false)
        r.set(0f, h - bottomCorner, bottomCorner, h)
        mPathPointer.arcTo(r, 90f, 90f, false)
        mPathPointer.close()

        // A zero width or height, for example before mWidth is set, yields null. draw() then skips
        // this pointer.
        return if (w > 0 && h > 0) {
            Bitmap.createBitmap(
                w.toInt(), h.toInt(),
                Bitmap.Config.ARGB_8888
            ).also { bitmap ->
                Canvas(bitmap).apply {
                    mPaint.color = color
                    drawPath(mPathPointer, mPaint)
                }
            }

        } else
            null
    }

    private fun makePathFrom(w: Float, h: Float): Bitmap? {
        val r = RectF()

        mPathPointer.reset()
        val topCorner = mDp * 8f
        // Mirror of makePathTo. The top corners are fixed and the bottom corners and the arrow
        // grow with the fraction. The downward arrow tip lands at top + arrow, which equals h.
        val top = h - mDp * 4f * mPointerFraction
        r.set(0f, 0f, topCorner, topCorner)
        mPathPointer.arcTo(r, 180f, 90f, true)
        r.set(w - topCorner, 0f, w, topCorner)
        mPathPointer.arcTo(r, 270f, 90f, false)
        val bottomCorner = topCorner * mPointerFraction
        r.set(w - bottomCorner, top - bottomCorner , w, top)
        mPathPointer.arcTo(r, 0f, 90f, false)

        if (mPointerFraction > 0f) {
            val arrow = 4f * mDp * mPointerFraction
            mPathPointer.lineTo(w / 2f + arrow, top)
            mPathPointer.lineTo(w / 2f, top + arrow)
            mPathPointer.lineTo(w / 2f - arrow, top)
        }

        r.set(0f, top - bottomCorner, bottomCorner, top)
        mPathPointer.arcTo(r, 90f, 90f, false)
        mPathPointer.close()

        return if (w > 0 && h > 0) {
            Bitmap.createBitmap(
                w.toInt(), h.toInt(),
                Bitmap.Config.ARGB_8888
            ).also { bitmap ->
                Canvas(bitmap).apply {
                    mPaint.color = color
                    drawPath(mPathPointer, mPaint)
                }
            }

        } else
            null
    }

    private val colorShadow = ContextCompat.getColor(context, R.color.black)

    private fun makeShadow(pointer: Bitmap?, elevation: Float): Bitmap? {
        pointer?.let {
            val width = it.width
            val height = it.height

            // Returns the pointer's alpha channel blurred with radius mDp × elevation. Returns
            // null when there is no pointer or when elevation is not above 0, so draw() skips the
            // shadow.
            if (elevation > 0) {
                Bitmap.createBitmap((width + 2f * mDp * elevation).toInt(), (height + 2f * mDp * elevation).toInt(), Bitmap.Config.ARGB_8888)
                val p = Paint()
                p.maskFilter = BlurMaskFilter(mDp * elevation, BlurMaskFilter.Blur.NORMAL)
                val bitmap = it.extractAlpha(p, IntArray(2))
                val paint = Paint()
                paint.color = Color.BLACK
                return bitmap
            }
        }
        return null
    }
}
