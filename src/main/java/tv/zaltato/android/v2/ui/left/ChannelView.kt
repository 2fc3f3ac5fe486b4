/*
 * Draws one channel row: the channel logo on the left, a zero-padded number and the title on the
 * top line, and the current programme title on the bottom line. While attached it follows the
 * active channel through Data, loads the logo through Logos and accepts the bitmap in its
 * callback, and measures all texts ahead of drawing. While open it rebuilds the programme texts
 * every minute. onOpen and onClose animate an offset fraction that, in compact mode, slides the
 * texts left until they are clipped at the logo edge.
 */
package tv.zaltato.android.v2.ui.left

import android.animation.ValueAnimator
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
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.utils.Logos
import tv.zaltato.android.utils.StaticHelper
import tv.zaltato.android.utils.Typefaces

class ChannelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr), Logos.LogosCallback, Data.DataChannelObserver {

    /**
     * Work happens only on a real change; the getLogo result becomes the logo at once, and
     * setLogoBitmap can replace it later for the same id. makeStrings then remeasures every text.
     */
    var channel: Channel? = null
        set(value) {
            if (field != value) {
                field = value
                mLogo = value?.let {
                    Logos.getInstance().getLogo(
                            it.id,
                            logoW.toInt(),
                            logoH.toInt(),
                            this)
                }
                makeStrings()
            }
        }
    /**
     * Clearing removes every pending callback on mHandler, which ends the self-reposting refresh
     * chain.
     */
    internal var open = false
        set(value) {
            if (field != value) {
                field = value
                if (value) {
                    startHandler()
                } else {
                    mHandler.removeCallbacksAndMessages(null)
                }
            }
        }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the view.
     */
    private val mHandler = Handler()
    private var mLogo: Bitmap? = null
    private val m1dp = AppSingleton.getDensity()
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mRect = Rect()
    private val logoW = 192 * m1dp
    private val logoH = 40 * m1dp
    private val mTextPadding = 8 * m1dp
    private val mDivider = 32 * m1dp
    private val mElText = "..."

    private var mNumberText = ""
    private var mNumberW = 0f
    private var mTitleText = ""
    private var mTitleW = 0f
    private var mTimeText = ""
    private var mTimeW = 0f
    private var mNowText = ""
    private var mNowW = 0f
    private var mNextText = ""
    private var mNextW = 0f

    /**
     * Heights of the digit "0" at the top-line and bottom-line text sizes, used as baselines.
     */
    private var mTextHTop: Int = 0
    private var mTextHBottom: Int = 0

    private val mElW: Float
    /**
     * While the row is closed the fraction snaps to 1 (texts hidden) in compact mode and to 0
     * otherwise; while open, onOpen or onClose decide.
     */
    var compact = true
        set(value) {
            if (field != value) {
                field = value
                mOffsetAnimator.cancel()
                if (!mOpen) mOffsetFraction = if (value) 1f else 0f
            }
        }

    private var mOffsetFraction = 1f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Animated from the current fraction, so an interrupted open or close reverses without a jump.
     */
    private val mOffsetAnimator = ValueAnimator().apply {
        addUpdateListener { mOffsetFraction = animatedValue as Float }
    }

    private var mOpen = false
    private var mOffset = 0f
    private var mMaxWidthBlock = 0f

    init {
        mPaint.typeface = Typefaces.getTypefase(true)

        mPaint.textSize = 16 * m1dp
        mPaint.getTextBounds("0", 0, 1, mRect)
        mTextHTop = mRect.height()

        mPaint.textSize = 20 * m1dp
        mPaint.getTextBounds("0", 0, 1, mRect)
        mTextHBottom = mRect.height()

        // -0x1 is 0xFFFFFFFF, opaque white.
        mPaint.color = -0x1

        mElW = mPaint.measureText(mElText)
    }

    /**
     * The position argument is not used.
     */
    override fun onDataChannelChangeActive(channel: Channel?, position: Int) {
        this.channel = channel
    }

    /**
     * The elvis applies before the comparison, so with no channel -1 is compared and a logo for
     * any real id counts as stale.
     */
    override fun isLogoNoActual(channelId: Int, w: Int, h: Int) = channel?.id ?: -1 != channelId

    override fun setLogoDummy() {
        mLogo = null
        invalidate()
    }

    /**
     * Ignores a bitmap that arrives for a channel the view no longer shows.
     */
    override fun setLogoBitmap(bitmap: Bitmap?, id: Int, w: Int, h: Int) {
        channel?.let {
            if (id == channel!!.id) {
                mLogo = bitmap
                invalidate()
            }
        }
    }

    override fun onLogoError(url: String?) {

    }

    // Refreshes the programme texts once a minute while open
    private fun startHandler() {
        // Each run posts the next one, so the refresh repeats every 60 seconds until the handler's
        // callbacks are removed.
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                makeTimeStrings()
                startHandler()
            }
        }, 60000)
    }

    /**
     * The number is padded to three digits, e.g. 7 becomes "007", while 1234 stays "1234".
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
            mPaint.textSize = 16 * m1dp

            channel!!.apply {
                mNumberText = String.format("%03d", number)
                mNumberW = mPaint.measureText(mNumberText)

                mTitleText = title
                mTitleW = mPaint.measureText(mTitleText)
            }

            makeTimeStrings()
        }
    }

    /**
     * The shared paint's text size is set before each measurement, because the widths must match
     * the sizes onDraw uses. Titles wider than mMaxWidthBlock are cut with an ellipsis and
     * remeasured.
     */
    private fun makeTimeStrings() {

        channel?.let {
            mPaint.textSize = 20 * m1dp

            it.apply {
                now?.let {
                    mNowText = it.title
                    mNowW = mPaint.measureText(mNowText)
                    if (mNowW > mMaxWidthBlock) {
                        mNowText = TextUtils.ellipsize(mNowText, TextPaint(mPaint),
                                mMaxWidthBlock, TextUtils.TruncateAt.END).toString()
                        mNowW = mPaint.measureText(mNowText)
                    }
                } ?: run {
                    mNowText = ""
                    mNowW = 0f
                }
                // Programme start is in seconds, so the clock is divided by 1000; a next programme
                // that has already started or is missing clears the next and time texts.
                if ((next?.start ?: 0L) > System.currentTimeMillis() / 1000) {
                    mNextText = next!!.title
                    mNextW = mPaint.measureText(mNextText)
                    if (mNextW > mMaxWidthBlock) {
                        mNextText = TextUtils.ellipsize(mNextText, TextPaint(mPaint),
                                mMaxWidthBlock, TextUtils.TruncateAt.END).toString()
                        mNextW = mPaint.measureText(mNextText)
                    }
                    mPaint.textSize = 16 * m1dp
                    mTimeText = StaticHelper.getAfterString(next!!.start + 60, context, false)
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
    }

    /**
     * Pulling the active channel at once fills the row without waiting for the next change
     * notification.
     */
    override fun onAttachedToWindow() {
        Data.getInstance().apply {
            registerChannelObserver(this@ChannelView)
            onDataChannelChangeActive(activeChannel, 0)
        }
        super.onAttachedToWindow()
        if (open) {
            // Restarts the refresh chain that detach stopped while the view stayed open.
            mHandler.removeCallbacksAndMessages(null)
            startHandler()
        }
    }

    /**
     * Setting channel to null drops the logo and empties every text; the next attach reassigns the
     * active channel, which then counts as a change.
     */
    override fun onDetachedFromWindow() {
        Data.getInstance().unregisterChannelObserver(this)
        super.onDetachedFromWindow()
        mHandler.removeCallbacksAndMessages(null)
        channel = null
    }

    /**
     * Animates the fraction to 1 over 300 ms in compact mode, hiding the texts; otherwise they
     * stay fully shown.
     */
    fun onClose() {
        mOpen = false
        mOffsetAnimator.cancel()
        if (compact) {
            mOffsetAnimator.setFloatValues(mOffsetFraction, 1f)
            mOffsetAnimator.interpolator = AccelerateDecelerateInterpolator()
            mOffsetAnimator.duration = 300
            mOffsetAnimator.start()
        } else {
            mOffsetFraction = 0f
        }

    }

    /**
     * Animates the fraction back to 0, bringing the texts fully into view.
     */
    fun onOpen() {
        mOpen = true
        mOffsetAnimator.cancel()
        if (compact) {
            mOffsetAnimator.setFloatValues(mOffsetFraction, 0f)
            mOffsetAnimator.interpolator = LinearOutSlowInInterpolator()
            mOffsetAnimator.duration = 300
            mOffsetAnimator.start()
        } else {
            mOffsetFraction = 0f
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw) {
            // Each text column gets half the width left after the logo and divider: with 2 px per
            // dp, w = 1000 gives (1000 - 384 - 64) / 2 = 276 px.
            mMaxWidthBlock = ((w - (mOffset + logoW) - mDivider) / 2)
            makeStrings()
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (channel != null) {
            mLogo?.let {
                canvas.drawBitmap(it, mOffset, (height - logoH) / 2, mPaint)
            }

            // The clip starts at the logo's right edge, so texts sliding left vanish there; the
            // logo is drawn before the clip.
            mRect.set(canvas.clipBounds)
            mRect.left = logoW.toInt()
            canvas.save()
            canvas.clipRect(mRect)

            var x = mOffset + logoW
            val w = (width - x - mDivider) / 2

            val sL = mNumberW + mTitleW + 8f * m1dp
            // The shift is the wider of the top line and the current programme title, capped at
            // the column width. Example: number 30 + title 120 + gap 16 = 166 and a 200 px title
            // give 200, so at fraction 1 the texts end exactly at the clip edge.
            val shL = Math.min(w, Math.max(sL, mNowW))

            val sR = mDivider
            val shR = Math.min(w, Math.max(mTimeW, mNextW))

            // In compact mode the texts slide left under the logo
            if (mOffsetFraction > 0) x -= mOffsetFraction * (shL)

            mPaint.textSize = 16 * m1dp

            // 178 of 255 draws the number at about 70 percent opacity.
            mPaint.alpha = 178
            canvas.drawText(mNumberText, x, mTextHTop + mTextPadding, mPaint)

            mPaint.alpha = 255
            canvas.drawText(mTitleText, x + 8f * m1dp + mNumberW, mTextHTop + mTextPadding, mPaint)

            mPaint.textSize = 20 * m1dp

            canvas.drawText(mNowText, x, height - mTextPadding, mPaint)

            canvas.restore()

        }
    }

}
