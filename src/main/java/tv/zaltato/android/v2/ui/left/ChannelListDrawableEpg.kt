/*
 * Renders one channel row's programme details into an offscreen bitmap on each set() call, and
 * draw() then copies that bitmap at the bounds origin with the stored alpha. The size is fixed at
 * 528 by 144 dp, scaled by mDp. With extra text it shows the current programme title (or, when
 * next is true, the next one) with a time label, a dimmer tags line, and the given lines; without
 * it, only the channel title. getAfterString and the two plural helpers build the relative label
 * such as hours and minutes until a programme.
 */
package tv.zaltato.android.v2.ui.left

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.zaltato.android.R
import tv.zaltato.android.data.Channel
import tv.zaltato.android.utils.Typefaces

class ChannelListDrawableEpg(val context: Context, val mDp: Float, val next: Boolean = false) :
    Drawable() {

    /**
     * Fixed size in pixels; init sets the bounds to it.
     */
    val height = 144 * mDp
    val width = 528 * mDp

    val mPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typefaces.getTypefase(true)
        color = Color.WHITE
    }

    var mBitmap: Bitmap? = null

    init {
        setBounds(0, 0, width.toInt(), height.toInt())
    }

    override fun draw(canvas: Canvas) {
        // Nothing is drawn until set() has produced a bitmap.
        if (mBitmap != null) {
            mPaint.alpha = mAlpha

            canvas.drawBitmap(
                mBitmap!!,
                bounds.left.toFloat(), bounds.top.toFloat(),
                mPaint
            )
        }
    }

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

    override fun setAlpha(alpha: Int) {
        // Stored and applied in draw; it starts at 0, so the drawable stays transparent until
        // setAlpha is called.
        mAlpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    private var mAlpha = 0

    private val mTextBeforeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val mTextBefore = context.resources.getString(R.string.time_before).lowercase(Locale.getDefault())
    private val mTextAfter = context.resources.getString(R.string.time_after).lowercase(Locale.getDefault())

    /**
     * Draws into a new bitmap and assigns mBitmap only at the end, so draw never sees a half-drawn
     * image.
     */
    fun set(channel: Channel, text: Array<String>?) {
        if (width <= 0 || height <= 0) {
            return
        }
        val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Baselines sit at 36 dp for the title, 68 dp for tags, and 104 dp for the first extra
        // line, then 24 dp per following line.
        var y = 36 * mDp
        if (text != null) {
            mPaint.textSize = 24 * mDp
            mPaint.alpha = 255
            if (!next) {
                // The stop time is in seconds, hence the factor of 1000 for Date; the label is
                // right-aligned 16 dp from the edge and the title is cut to the remaining width.
                val timeText = mTextBefore + " " + mTextBeforeFormat.format(Date(channel.now.stop * 1000))
                val timeWidth = mPaint.measureText(timeText)
                canvas.drawText(
                    TextUtils.ellipsize(
                        channel.now.title,
                        mPaint,
                        width - timeWidth - 16 * mDp,
                        TextUtils.TruncateAt.END
                    ).toString(),
                    0f, y, mPaint
                )
                canvas.drawText(timeText, width - timeWidth - 16 * mDp, y, mPaint)
            } else {
                // In next mode the relative label goes first on the left and the next title starts
                // 16 dp after it.
                val timeText = getAfterString(channel.now.stop)
                val timeWidth = mPaint.measureText(timeText)
                canvas.drawText(timeText, 0f, y, mPaint)
                canvas.drawText(
                    TextUtils.ellipsize(
                        channel.next.title,
                        mPaint,
                        width - timeWidth - 16 * mDp,
                        TextUtils.TruncateAt.END
                    ).toString(),
                    timeWidth + 16 * mDp, y, mPaint
                )
            }
            y = 68 * mDp
            mPaint.textSize = 20 * mDp
            // Tags use alpha 127, roughly half opacity; the extra lines below use 178.
            mPaint.alpha = 127
            canvas.drawText(
                TextUtils.ellipsize(
                    if (next) channel.next.tagsString else channel.now.tagsString,
                    mPaint,
                    width,
                    TextUtils.TruncateAt.END
                ).toString(),
                0f, y, mPaint
            )
            mPaint.textSize = 20 * mDp
            mPaint.alpha = 178
            y = 104 * mDp
            // Extra lines are not cut to width; with mDp 1 the third line's baseline falls at 152,
            // below the 144 px bitmap.
            for (str in text) {
                canvas.drawText(str, 0f, y, mPaint)
                y += 24 * mDp
            }
        } else {
            mPaint.textSize = 24 * mDp
            mPaint.alpha = 255
            canvas.drawText(
                TextUtils.ellipsize(channel.title, mPaint, width, TextUtils.TruncateAt.END)
                    .toString(), 0f, y, mPaint
            )
        }
        mBitmap = bitmap
    }

    fun getAfterString(value: Long): String {
        // Minutes until the given time in seconds, rounded up by adding 60 before dividing: 90 s
        // left gives 150 / 60 = 2, and 30 s gives 1.
        val m = (value + 60 - System.currentTimeMillis() / 1000) / 60
        if (m < 60) {
            return if (m == 1L) {
                context.resources.getString(R.string.time_after_short) + " " +
                        context.resources.getString(R.string.time_seconds_short)
            } else {
                context.resources.getString(R.string.time_after_short) + " " + m + " " + getMinutesString(
                    m.toInt()
                )
            }
        }
        // Splits into hours and minutes, so m = 135 gives h = 2 and mm = 15.
        val h = (m / 60).toInt()
        val mm = (m - h * 60).toInt()
        return context.resources.getString(R.string.time_after_short) + " " + h + " " + getHoursString(
            h
        ) + " " + mm + " " + getMinutesString(mm)
    }

    /**
     * Chooses the word form from the last digit and tens digit: a last digit of 1 (not 11) gives
     * the _1 string, 2 to 4 (not 12 to 14) gives _2_4, and anything else gives _5_20, so 21 takes
     * _1, 23 takes _2_4, and 12 takes _5_20.
     */
    private fun getHoursString(value: Int): String {
        val x = value / 10
        val y = value - x * 10
        return if (y < 5 && x != 1 && y != 0) {
            if (y == 1) {
                context.resources.getString(R.string.time_hours_1_short)
            } else {
                context.resources.getString(R.string.time_hours_2_4_short)
            }
        } else context.resources.getString(R.string.time_hours_5_20_short)
    }

    /**
     * Same digit rule as getHoursString, applied to minute strings.
     */
    private fun getMinutesString(value: Int): String {
        val x = value / 10
        val y = value - x * 10
        return if (y < 5 && x != 1 && y != 0) {
            if (y == 1) {
                context.resources.getString(R.string.time_minutes_1_short)
            } else {
                context.resources.getString(R.string.time_minutes_2_4_short)
            }
        } else context.resources.getString(R.string.time_minutes_5_20_short)
    }
}
