/*
 * A custom View that draws a channel format's logos as a grid filled top to bottom, with columns
 * added from right to left, and sizes its own width to fit that grid. set() attaches a Format and
 * requests layout. The mFormat setter moves the observer registration, so channel activity changes
 * trigger a redraw. onMeasure chooses the logo height and row count, and onDraw uses them to place
 * each cell. Logos are fetched from the Logos singleton with this view as callback, and each
 * delivered bitmap causes another draw. Opacity follows each channel's activity, and blink()
 * animates a multiplier on the active channels.
 */
package tv.zaltato.android.v2.ui.right.services

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import kotlin.math.ceil

import tv.zaltato.android.R
import tv.zaltato.android.utils.Logos
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.utils.V2Helper

class ServicesOpenedLogos @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Logos.LogosCallback, ServicesOpenedContent.Channel.ChannelObserver {
    var mLogoHeightCount: Int = 0
    var activeCount: Int = 0
    var totalCount: Int = 0
    var name = ""

    /**
     * Assigning the same instance does nothing; otherwise the old format stops notifying this view
     * before the new one starts, so only the current format can trigger redraws.
     */
    private var mFormat: ServicesOpenedContent.Format? = null
        set(value) {
            if (field != value) {
                field?.unregisterObserver(this)
                field = value
                field?.registerObserver(this)
            }
        }


    val mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    private val mHd = getHdBitmap()
    val mPaint: Paint
    /**
     * Multiplies the alpha of channels whose active value is above zero; the setter only
     * invalidates on a real change.
     */
    private var mAlphaActivesFraction = 1f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    /**
     * Has no values until blink() supplies them; each frame writes into mAlphaActivesFraction,
     * whose setter redraws.
     */
    private val mBlinkAnimator = ValueAnimator().apply {
        addUpdateListener {
            mAlphaActivesFraction = it.animatedValue as Float
        }
    }

    val minLogoHeight = 30 * mDp
    val maxLogoHeightCount = 5

    var mLogoPadding = 4 * mDp
    val mTextHeight: Int
    var mSidePadding = 32 * mDp

    /**
     * Keeps the width at twice the height and recomputes the padded height; assigning mLogoWidth
     * also runs its setter, which recomputes the padded width.
     */
    var mLogoHeight = 40 * mDp
        set(value) {
            field = value
            mLogoWidth = value * 2
            mLogoHeightWithoutPadding = mLogoHeight - mLogoPadding * 2
        }
    var mLogoWidth = mLogoHeight * 2
        set(value) {
            field = value
            mLogoWidthWithoutPadding = mLogoWidth - mLogoPadding * 2
        }

    var mLogoWidthWithoutPadding = mLogoWidth - mLogoPadding * 2
    var mLogoHeightWithoutPadding = mLogoHeight - mLogoPadding * 2

    init {
        mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typefaces.getTypefase(true)
            color = Color.WHITE
            textSize = 10 * mDp
        }
        val bounds = Rect()
        // The height of the digit "0" is used later to centre fallback channel names vertically in
        // a cell.
        mPaint.getTextBounds("0", 0, 1, bounds)
        mTextHeight = bounds.height()
    }

    /**
     * Renders ic_hd once into a 16dp square ARGB bitmap so onDraw can draw it with the paint's
     * alpha.
     */
    private fun getHdBitmap(): Bitmap {
        val drawable = V2Helper.getDrawable(context, R.drawable.ic_hd)!!.mutate()
        drawable.bounds = Rect(0, 0, (16 * mDp).toInt(), (16 * mDp).toInt())

        val bitmap = Bitmap.createBitmap(
            drawable.bounds.width(),
            drawable.bounds.height(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.draw(canvas)

        return bitmap
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Without a format the size from super.onMeasure is kept.
        if (mFormat == null) return

        // With mDp 1 and a height of 300, 300/30 gives 10, which is above 5, so logos become 60
        // tall with 5 rows; with a height of 100 they stay 30 tall and fit 3 rows.
        mLogoHeight = minLogoHeight
        if (measuredHeight / mLogoHeight > maxLogoHeightCount)
            mLogoHeight = (measuredHeight / maxLogoHeightCount).toFloat()

        // Forcing at least one row keeps the next division from being by zero when the view is
        // shorter than one logo.
        mLogoHeightCount = (measuredHeight / mLogoHeight).toInt().coerceAtLeast(1)
        val countWidth = ceil((mFormat!!.list.size.toFloat() / mLogoHeightCount).toDouble())
        // For example, 7 channels in 3 rows need ceil(2.33) = 3 columns, giving a width of 2*32 +
        // 60*3 = 244 when mDp is 1.
        val w = ((mSidePadding * 2).toDouble() + mLogoWidth.toDouble() * countWidth).toInt()
        val h = measuredHeight

        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (mFormat == null) return

        // The start values centre the rows vertically and put the first column at the right edge
        // inside the side padding.
        var y = (height - mLogoHeight * mLogoHeightCount) / 2
        var x = width - mLogoWidth - mSidePadding
        var countCol = 0
        var logo: Bitmap?

        mPaint.alpha = 178
        for (channel in mFormat!!.list) {
            logo = Logos.getInstance().getLogo(
                channel.id,
                mLogoWidthWithoutPadding.toInt(),
                mLogoHeightWithoutPadding.toInt(), this
            )

            // An active value of 0 gives alpha 76, and a value of 1 gives 255.
            mPaint.alpha = (255 * (0.3 + channel.active.toDouble() * 0.7)).toInt()
            // The blink fraction dims only the active channels, leaving inactive ones at their
            // base alpha.
            if (channel.active > 0) mPaint.alpha = (mPaint.alpha * mAlphaActivesFraction).toInt()

            if (logo != null) {
                canvas.drawBitmap(logo, x + mLogoPadding, y + mLogoPadding, mPaint)
            } else {
                // Without a bitmap the channel name is drawn at the cell's left edge, centred
                // vertically on the logo height.
                canvas.drawText(channel.name, x, y + mTextHeight / 2 + mLogoHeight / 2, mPaint)
            }

            // The HD badge sits at the cell's top right; its alpha comes from activeHd, but
            // blinking is still keyed on channel.active.
            if (channel.hd) {
                mPaint.alpha = (255 * (0.3 + channel.activeHd.toDouble() * 0.7)).toInt()
                if (channel.active > 0) mPaint.alpha = (mPaint.alpha * mAlphaActivesFraction).toInt()
                canvas.drawBitmap(mHd, x + mLogoWidth - mHd.width, y.toFloat(), mPaint)
            }

            // After mLogoHeightCount cells, y returns to the top row and x moves one column to the
            // left.
            countCol++

            if (countCol < mLogoHeightCount) {
                y += mLogoHeight
            } else {
                y = (height - mLogoHeight * mLogoHeightCount) / 2
                x -= mLogoWidth
                countCol = 0
            }
        }
    }

    /**
     * Called by the registered Format when a channel's activity changes.
     */
    override fun onChannelActiveChange() {
        invalidate()
    }

    /**
     * Requesting layout is needed because the measured width depends on the number of channels.
     */
    fun set(f: ServicesOpenedContent.Format) {
        mFormat = f
        requestLayout()
    }

    /**
     * Cancelling first lets a repeated blink continue from the current fraction, dipping to 0 and
     * back to 1, instead of jumping.
     */
    fun blink() {
        mBlinkAnimator.cancel()
        mBlinkAnimator.setFloatValues(mAlphaActivesFraction, 0f, 1f)
        mBlinkAnimator.start()
    }

    //Logos.LogosCallback
    override fun setLogoDummy() {
    }

    /**
     * Any delivered logo triggers a full redraw, during which onDraw asks Logos for each logo
     * again at the same sizes.
     */
    override fun setLogoBitmap(logo: Bitmap?, id: Int, width: Int, height: Int) {
        invalidate()
    }

    override fun onLogoError(error: String?) {
    }

    /**
     * A logo is never reported as out of date.
     */
    override fun isLogoNoActual(id: Int, width: Int, height: Int): Boolean = false
}
