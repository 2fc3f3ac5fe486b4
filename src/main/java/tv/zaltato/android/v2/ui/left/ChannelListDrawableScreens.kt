/*
 * Renders a channel preview tile of 192x144 dp: a thumbnail, an optional replacement image that
 * slides across it, a tint layer, an optional chart overlay and a progress bar along the bottom
 * edge. Every bitmap is scaled to the tile size when it is set, so draw can place each one at the
 * top-left of the bounds. The value given to setAlpha sets the bitmap paint alpha and scales the
 * progress bar, which is skipped at zero. The saturation setter updates both the paint's colour
 * matrix and the tint colour.
 */
package tv.zaltato.android.v2.ui.left

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import tv.zaltato.android.R
import tv.zaltato.android.v2.utils.V2Helper

/**
 * Bounds are fixed to the tile size in init, so bitmaps scaled to width by height fill them
 * exactly.
 */
class ChannelListDrawableScreens(context: Context, val mDp: Float) : Drawable() {
    val height = 144 * mDp
    val width = 192 * mDp

    /**
     * The scale is unfiltered, and null clears the replacer.
     */
    var mBitmapReplacer: Bitmap? = null
        set(value) {
            field = if (value == null) {
                null
            } else {
                Bitmap.createScaledBitmap(value, width.toInt(), height.toInt(), false)
            }

        }
    /**
     * Fraction of the tile width by which the replacer is pushed left: at 0 it covers the
     * thumbnail, and at 0.25 on a 384 px tile it starts 96 px left of the bounds, so the right 96
     * px still show the thumbnail.
     */
    var replaceFraction = 0f

    /**
     * The initializer sets the backing field directly, so no filter exists until the first
     * assignment; the filter is on mPaint and so affects the thumbnail, the replacer and the
     * chart.
     */
    var saturation = 1f
        set(value) {
            field = value
            val cm = ColorMatrix()
            cm.setSaturation(value)
            mPaint.setColorFilter(ColorMatrixColorFilter(cm))
            // Less saturation means a stronger tint overlay
            mTint = V2Helper.getColor(1 - value, mColorTint)
        }

    private val mColorTint = ContextCompat.getColor(context, R.color.blue_grey_600_50)

    private var mBitmap: Bitmap? = null
    private var mAlpha = 0
    private var mTint = 0
    private var mChart: Bitmap? = null
    /**
     * Both values are in milliseconds; setProgress converts them from seconds.
     */
    private var mProgressStart = 0L

    private var mProgressStop = 0L

    private var mPaint = Paint()
    private var mPaintProgress = Paint().apply { setColor(Color.WHITE) }
    private var mPaintTint = Paint()
    private val mRect = Rect()

    init {
        setBounds(0, 0, width.toInt(), height.toInt())
    }

    override fun draw(canvas: Canvas) {
        // The replacer is drawn only over a thumbnail, and it is clipped to the bounds so the part
        // pushed left stays hidden.
        mBitmap?.let {
            mPaint.setAlpha(mAlpha)

            canvas.drawBitmap(it, bounds.left.toFloat(), bounds.top.toFloat(), mPaint)
            mBitmapReplacer?.let {
                canvas.save()
                canvas.clipRect(bounds)
                canvas.drawBitmap(it,
                        bounds.left - bounds.width() * replaceFraction,
                        bounds.top.toFloat(), mPaint)
                canvas.restore()
            }
        }
        // The tint rectangle is drawn even when no thumbnail is set.
        mPaintTint.color = V2Helper.getColor(mAlpha / 255f, mTint)
        canvas.drawRect(bounds, mPaintTint)
        mChart?.let {
            mPaint.setAlpha(mAlpha)
            canvas.drawBitmap(it, bounds.left.toFloat(), bounds.top.toFloat(), mPaint)
        }
        if (mAlpha > 0) {
            val f = mAlpha / 255f
            // Progress track along the bottom edge
            mPaintProgress.alpha = ((0.3f * 255f).toInt() * f).toInt()
            // The track is inset 12 dp on each side and 4 dp from the bottom; its height grows
            // with saturation, e.g. mDp 2 and saturation 1 give 6 px.
            mRect.set(bounds)
            mRect.left += (12f * mDp).toInt()
            mRect.right -= (12f * mDp).toInt()
            mRect.bottom -= (4 * mDp).toInt()
            mRect.top = mRect.bottom - (2f * mDp + 2f * saturation).toInt()
            canvas.drawRect(mRect, mPaintProgress)

            if (mProgressStart > 0 && mProgressStop > 0) {
                mPaintProgress.alpha = ((0.7f * 255f).toInt() * f).toInt()
                // The filled width is proportional to elapsed time: a 336 px track with a window
                // from 1,000,000 to 2,000,000 ms at 1,500,000 ms gives 168 px.
                mRect.right = mRect.left +
                        (mRect.width().toFloat() / (mProgressStop - mProgressStart) *
                                (System.currentTimeMillis() - mProgressStart)).toInt()
                canvas.drawRect(mRect, mPaintProgress)
            }
        }
    }

    /**
     * The value is stored and only read at the next draw.
     */
    override fun setAlpha(alpha: Int) {
        mAlpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

    fun setThumb(value: Bitmap?) {
        mBitmap = if (value == null) {
            null
        } else {
            Bitmap.createScaledBitmap(value, width.toInt(), height.toInt(), false)
        }
    }

    fun setChart(value: Bitmap?) {
        mChart = if (value == null) {
            null
        } else {
            Bitmap.createScaledBitmap(value, width.toInt(), height.toInt(), false)
        }
    }

    fun setReplacer(value: Bitmap?) {
        mBitmapReplacer = value
    }

    // start and stop are in seconds
    fun setProgress(start: Long, stop: Long) {
        // Zero for either value hides the filled part but keeps the track.
        mProgressStart = start * 1000
        mProgressStop = stop * 1000
    }
}
