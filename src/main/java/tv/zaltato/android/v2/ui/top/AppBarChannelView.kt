/*
 * Draws a channel strip made of a logo on the left and two text blocks. The first block holds the
 * zero-padded number and title above the current programme. The second holds a time label above
 * the next programme. Setting channel requests the logo from Logos, whose callbacks are checked
 * against the current channel id, and rebuilds all measured strings. onSizeChanged sets the
 * maximum width used for ellipsizing and rebuilds the strings too. While open and attached, a
 * handler rebuilds the programme strings every minute. Detaching stops that loop and clears the
 * channel.
 */
package tv.zaltato.android.v2.ui.top

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Channel
import tv.zaltato.android.utils.Logos
import tv.zaltato.android.utils.StaticHelper
import tv.zaltato.android.utils.Typefaces

class AppBarChannelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr), Logos.LogosCallback {

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, so the
     * minute refresh runs there.
     */
    private val mHandler = Handler()

    private val m1dp = AppSingleton.getDensity()

    private val logoW = 192f * m1dp
    private val logoH = 40f * m1dp
    private val mTextPadding = 8f * m1dp
    private val mDivider = 32f * m1dp

    private val mElText = "..."
    private var mNumberText = ""
    private var mTitleText = ""

    private var mTimeText = ""
    private var mNowText = ""
    private var mNextText = ""

    private var mNumberW = 0f
    private var mTitleW = 0f

    /**
     * Ellipsizing width for the programme titles. It stays 0 until the first onSizeChanged, which
     * then rebuilds every string with the real value.
     */
    private var mMaxWidthBlock: Float = 0f

    private var mTimeW = 0f

    private var mNowW = 0f
    private var mNextW = 0f

    /**
     * Digit heights at 16dp and 20dp, taken from the bounds of "0" in init.
     */
    private val mTextHTop: Int
    private val mTextHBottom: Int

    private val mElW: Float

    var channel: Channel? = null
        set(value) {
            // Equal channels skip the logo request and the string rebuild. getLogo may return a
            // bitmap at once or null, with the real bitmap arriving later through setLogoBitmap.
            if (field != value) {
                field = value
                mLogo = if (value != null) {
                    Logos.getInstance().getLogo(value.id, logoW.toInt(), logoH.toInt(), this as Logos.LogosCallback)
                } else {
                    null
                }
                makeStrings()
            }
        }

    internal var open = false
        set(value) {
            // Because the setter ignores repeated values, calling it twice with true cannot start
            // two refresh loops. Setting false cancels every pending message on the handler.
            if (field != value) {
                field = value
                if (value) {
                    startHandler()
                } else {
                    mHandler.removeCallbacksAndMessages(null)
                }
            }
        }

    private var mOffset = 0f

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val mRect = Rect()
    private var mLogo: Bitmap? = null

    init {
        mPaint.typeface = Typefaces.getTypefase(true)
        mPaint.textSize = 16f * m1dp
        mPaint.getTextBounds("0", 0, 1, mRect)
        mTextHTop = mRect.height()
        mPaint.textSize = 20f * m1dp
        mPaint.getTextBounds("0", 0, 1, mRect)
        mTextHBottom = mRect.height()
        mPaint.color = 0xffffffff.toInt()
        mElW = mPaint.measureText(mElText)

    }

    override fun isLogoNoActual(channelId: Int, w: Int, h: Int): Boolean {
        // A request is stale whenever its id differs from the current channel's. With no channel,
        // -1 is compared, so any real id counts as stale.
        return (this.channel?.id ?: -1) != channelId
    }

    override fun setLogoDummy() {
        mLogo = null
        invalidate()
    }

    override fun onLogoError(error: String?) {

    }

    override fun setLogoBitmap(logo: Bitmap?, channelId: Int, w: Int, h: Int) {
        val channel = this.channel
        // A bitmap that arrives after the channel changed is dropped, so a slow load cannot
        // overwrite the newer channel's logo.
        if (channel != null && channelId == channel.id) {
            mLogo = logo
            invalidate()
        }
    }

    private fun startHandler() {
        // Each run rebuilds the programme strings and schedules the next run 60 000 ms later. The
        // interval is counted from the last run, not aligned to clock minutes.
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                makeTimeStrings()
                startHandler()
            }
        }, (60 * 1000).toLong())
    }

    /**
     * Resets everything when there is no channel. Otherwise it measures the number and title at
     * 16dp and then delegates to makeTimeStrings. The title is measured but never ellipsized here.
     */
    private fun makeStrings() {
        if (channel == null) {
            mNumberText = ""
            mNumberW = 0f
            mTitleText = ""
            mTitleW = 0f
            mTimeText = ""
            mTimeW = 0f
            mNowText = ""
            mNowW = 0f
            mNextText = ""
            mNextW = 0f
        } else {
            mPaint.textSize = 16f * m1dp
            // Zero-pads the number to three digits: 7 gives "007", while 1234 stays "1234".
            mNumberText = String.format("%03d", channel!!.number)
            mNumberW = mPaint.measureText(mNumberText)

            mTitleText = channel!!.title
            mTitleW = mPaint.measureText(mTitleText)

            makeTimeStrings()
        }
    }

    private fun makeTimeStrings() {
        if (channel != null) {
            mPaint.textSize = 20f * m1dp
            if (channel!!.now != null) {
                mNowText = channel!!.now!!.title
                mNowW = mPaint.measureText(mNowText)
                // Only titles wider than mMaxWidthBlock are cut, and the width is re-measured so
                // drawing uses the shortened size.
                if (mNowW > mMaxWidthBlock) {
                    mNowText = TextUtils.ellipsize(mNowText,
                            TextPaint(mPaint),
                            mMaxWidthBlock,
                            TextUtils.TruncateAt.END).toString()
                    mNowW = mPaint.measureText(mNowText)
                }
            } else {
                mNowText = ""
                mNowW = 0f
            }
            // Start times are compared in epoch seconds. A null next programme counts as start 0,
            // which fails the test, so the !! on next below is never reached in that case. For
            // example, now 1000 and start 1200 show the next programme, while start 900 clears it.
            if ((if (channel!!.next != null)
                        channel!!.next!!.start
                    else
                        0).toLong() > System.currentTimeMillis() / 1000) {
                mNextText = channel!!.next!!.title
                mNextW = mPaint.measureText(mNextText)
                if (mNextW > mMaxWidthBlock) {
                    mNextText = TextUtils.ellipsize(mNextText,
                            TextPaint(mPaint),
                            mMaxWidthBlock,
                            TextUtils.TruncateAt.END).toString()
                    mNextW = mPaint.measureText(mNextText)
                }

                mPaint.textSize = 16f * m1dp
                // Label for the next start plus 60 seconds, measured at 16dp. The paint is left at
                // 16dp here and at 20dp otherwise, which onDraw does not rely on because it sets
                // sizes itself.
                mTimeText = StaticHelper.getAfterString(channel!!.next!!.start + 60, context, false)
                mTimeW = mPaint.measureText(mTimeText)

            } else {
                mNextText = ""
                mNextW = 0f
                mTimeText = ""
                mTimeW = 0f
            }
            invalidate()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detach removed the refresh; a view that is still open starts it again.
        if (open) {
            // Clears any earlier loop first so reattaching never leaves two loops running.
            mHandler.removeCallbacksAndMessages(null)
            startHandler()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mHandler.removeCallbacksAndMessages(null)
        // Goes through the channel setter, which drops the logo and empties all strings. A
        // reattached view therefore draws nothing until a channel is set again.
        channel = null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw) {
            // Half the width left after the logo and two dividers. At density 2 with w = 1920:
            // (1920 - 384 - 128) / 2 = 704.
            mMaxWidthBlock = (w - (mOffset + logoW) - (2f * mDivider)) / 2f
            makeStrings()
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (channel != null) {
            if (mLogo != null) {
                canvas.drawBitmap(mLogo!!,
                        mOffset,
                        (height.toFloat() - logoH) / 2,
                        mPaint)
            }

            // mOffset shifts the logo and both text blocks horizontally.
            val blockOffset = mOffset + logoW
            // Width available to each of the two text blocks right of the logo
            val blockWidth = (width - blockOffset - mDivider) / 2
            // The second block starts after the first block's width plus one divider. That width
            // is the wider of the number-and-title line and the current programme, capped at
            // blockWidth. For example, with number 30, gap 16, title 100 and now 300, the width is
            // 300 and titleOffset = 384 + 300 + 64 = 748.
            val titleOffset = blockOffset + Math.min(blockWidth, Math.max(mNumberW + mTitleW + 8f * m1dp, mNowW)) + mDivider
            val finalTitleW = Math.min(blockWidth, Math.max(mTimeW, mNextW))

            mPaint.textSize = 16f * m1dp
            mPaint.alpha = (.7f * 255f).toInt()
            // Top line baselines sit at padding plus digit height, and bottom lines at height
            // minus padding. Number and time are drawn at 70% alpha, then alpha is restored to
            // 255.
            canvas.drawText(mNumberText, blockOffset, mTextPadding + mTextHTop, mPaint)
            mPaint.alpha = 255
            canvas.drawText(mTitleText, blockOffset + 8f * m1dp + mNumberW, mTextPadding + mTextHTop, mPaint)
            mPaint.textSize = 20f * m1dp
            canvas.drawText(mNowText, blockOffset, height.toFloat() - mTextPadding, mPaint)

            mPaint.textSize = 16f * m1dp
            mPaint.alpha = (.7f * 255f).toInt()
            canvas.drawText(mTimeText, titleOffset, mTextPadding + mTextHTop, mPaint)
            mPaint.alpha = 255
            mPaint.textSize = 20f * m1dp
            canvas.drawText(mNextText, titleOffset, height.toFloat() - mTextPadding, mPaint)
        }
    }
}
