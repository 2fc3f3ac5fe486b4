/*
 * Draws an achievement as a polygon badge that grows, rotates and fades in a background image and
 * icon as the card opens, with a ribbon-shaped banner of title, description, reward and date
 * sliding out beside it. bind sets the achievement, and its setter rebuilds the derived text and
 * badge shape, then starts getMedia. getMedia loads the icon and background on a worker thread,
 * caches them in RightData and posts them back to the main thread. mOpenFraction and
 * mSelectedFraction, both from RightRowCard, drive the geometry in onDraw. When the card is fully
 * open, mBannerShow starts mBannerAnimator, which sets mBannerFraction to slide the banner in or
 * out.
 */
package tv.zaltato.android.v2.ui.right.social

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.animation.AccelerateInterpolator

import androidx.core.content.ContextCompat

import com.caverock.androidsvg.SVG

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.cos
import kotlin.math.sin

import okhttp3.Request

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.NetHelper
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.ui.right.RightRowCard
import tv.zaltato.android.v2.utils.V2Helper

class AchieveCard @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RightRowCard(context, attrs, defStyleAttr) {

    /**
     * Changing the achievement recomputes every derived string and the badge polygon, then reloads
     * media. Setting null clears the texts but keeps the previous bitmaps and path, and the
     * getMedia(null) call does nothing.
     */
    private var mAchieve: SocialDriver.Achieve? = null
        set(value) {
            if (field != value) {
                field = value
                if (value != null) {
                    mTitle = value.getTitle().uppercase()
                    // reached is in seconds, so it is scaled to milliseconds for Date; e.g. 86400
                    // becomes 86400000 ms and is shown as day plus full month name. Zero or
                    // negative values give an empty date.
                    mData = if (value.reached > 0) mDateFormat.format(Date(value.reached * 1000)) else ""
                    mDescription = makeDescription(value.getDescription())
                    makePath(value.corners)
                    mBonusText = getBonusText(value.bonus / 100)
                    // Old bitmaps are dropped so the previous achievement's images are not drawn
                    // while the new ones load.
                    mIcon = null
                    mBack = null
                } else {
                    mDescription = null
                    mTitle = ""
                    mData = ""
                    mBonusText = ""
                }

                getMedia(value?.code)
                invalidate()
            }
        }

    private var mBack: Bitmap? = null

    /**
     * Banner progress from 0 (hidden) to 1 (fully out); it controls both the slide offset and the
     * alpha in onDraw.
     */
    private var mBannerFraction = 0.0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Each change cancels the running animation and restarts it from the current fraction, so
     * reversing halfway does not jump. Showing takes 280 ms and hiding 140 ms.
     */
    private var mBannerShow = false
        set(value) {
            if (field != value) {
                mBannerAnimator.cancel()
                field = value
                mBannerAnimator.setFloatValues(mBannerFraction, if (value) 1f else 0.0f)
                mBannerAnimator.duration = if (value) 280L else 140L
                mBannerAnimator.start()
            }
        }

    private var mDescription: Array<String>? = null

    /**
     * Any non-null icon rebuilds the rounded backing shape to match its pixel size before the
     * bitmap is stored.
     */
    private var mIcon: Bitmap? = null
        set(value) {
            if (value != null) makeIconBack(value.width, value.height)
            field = value
        }

    override fun getData(): Any? = null

    private val mColorBanner = ContextCompat.getColor(context, R.color.blue_grey_800)

    private val mColorBannerSelected = ContextCompat.getColor(context, R.color.cyan_900)

    private val mRectF = RectF()

    /**
     * Used only to measure wrapped description lines. Drawing uses mPaint.
     */
    private val mPaintText: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 16 * mDp
        typeface = Typefaces.getTypefase(true)

    }

    /**
     * Placeholder 96 dp square; makePath replaces it with the real polygon.
     */
    private val mPathBadge = Path().apply {
        this.rLineTo(96 * mDp, 0f)
        this.rLineTo(0f, 96 * mDp)
        this.rLineTo(-96 * mDp, 0f)
        this.close()
    }

    private val mPathIconBack = Path()

    /**
     * In dp units; each use multiplies it by mDp.
     */
    private val mBannerWidth = 248

    private val mBanner: Bitmap = run {
        val result = Bitmap.createBitmap((mBannerWidth * mDp).toInt(), (112 * mDp).toInt(), Bitmap.Config.ARGB_8888)
        Canvas(result)
        result
    }

    /**
     * Ribbon of 248×112 dp whose left edge has a notch reaching 24 dp inward at half height,
     * giving a swallowtail end.
     */
    private val mPathBannerL = Path().apply {
        this.rLineTo(mBannerWidth * mDp, 0f)
        this.rLineTo(0f, 112 * mDp)
        this.rLineTo(-mBannerWidth * mDp, 0f)
        this.rLineTo(24 * mDp, -56 * mDp)
        this.close()
    }

    /**
     * Mirror of the left ribbon, with the notch on the right edge.
     */
    private val mPathBannerR = Path().apply {
        this.rLineTo(mBannerWidth * mDp, 0f)
        this.rLineTo(-24 * mDp, 56*mDp)
        this.rLineTo(24 * mDp, 56*mDp)
        this.rLineTo(-mBannerWidth * mDp, 0f)
        this.close()
    }

    /**
     * 4 dp stripe following the left notch's chevron; onDraw draws it three times, shifting each
     * copy 6 dp.
     */
    private val mPathBannerLineL = Path().apply {
        this.rLineTo(4 * mDp, 0f)
        this.rLineTo(24 * mDp, 56 * mDp)
        this.rLineTo(-24 * mDp, 56 * mDp)
        this.rLineTo(-4 * mDp, 0f)
        this.rLineTo( 24 * mDp, -56 * mDp)
        this.close()
    }

    private val mPathBannerLineR = Path().apply {
        this.moveTo(mBannerWidth * mDp, 0f)
        this.rLineTo(-4 * mDp, 0f)
        this.rLineTo(-24 * mDp, 56 * mDp)
        this.rLineTo(24 * mDp, 56 * mDp)
        this.rLineTo(4 * mDp, 0f)
        this.rLineTo(-24 * mDp, -56 * mDp)
        this.close()
    }

    private val mPathDraw = Path()
    private val mMatrix = Matrix()

    private val mInterpolator = AccelerateInterpolator(1f)

    private val mDateFormat = SimpleDateFormat("dd MMMM", AppSingleton.getLocale())

    private var mTitle: String = ""
    private var mData: String = ""
    private var mBonusText: String = ""

    /**
     * Badge rotation at full open; onDraw turns it into +90° when unselected and -90° when fully
     * selected.
     */
    private var mRotateAngle: Float = 90f

    init {
        setClipChildren(false)
        setClipToPadding(false)
    }

    private fun getBonusText(bonuses: Int): String {
        return context.getString(R.string.bonus_short)
    }


    /**
     * Closed size is the bare 96 dp badge; open size leaves room for the 1.5× badge plus the
     * banner.
     */
    override fun getClosePair() = Pair((96 * mDp).toInt(), (96 * mDp).toInt())
    override fun getOpenPair() = Pair((320 * mDp).toInt(), (168 * mDp).toInt())

    /**
     * Builds a rounded rectangle 14 dp larger than the icon, with a 1/12 inset and cubic corners.
     * E.g. width 64 px with mDp 2 gives x = 92/12 ≈ 7.67 and r ≈ 84.33, and the control points sit
     * on the box edges.
     */
    private fun makeIconBack(width: Int, height: Int) {
        mPathIconBack.reset()
        val x = (width + 14 * mDp) / 12
        val y = (height + 14 * mDp) / 12

        mPathIconBack.setLastPoint(x, y)
        val r = width + 14 * mDp - x
        mPathIconBack.cubicTo(x, 0f, r, 0f, r, y)
        val b = height + 14 * mDp - y
        mPathIconBack.cubicTo(width + 14 * mDp, y, width + 14 * mDp, b, r, b)
        mPathIconBack.cubicTo(r, height + 14 * mDp, x, height + 14 * mDp, x, b)
        mPathIconBack.cubicTo(0f, b, 0f, y, x, y)
        mPathIconBack.close()
    }

    /**
     * On the main thread this only re-queues itself on AppSingleton's worker, so the network and
     * SVG work always runs off the UI thread. Cache hits skip the downloads.
     */
    private fun getMedia(code: String?) {
        if (code != null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                AppSingleton.addThread("getMedia: $code", Runnable { getMedia(code) })
            } else {
                var icon = RightData.getBitmapFromCache("achieveIcon$code")
                var back = RightData.getBitmapFromCache("achieveBack$code")

                if (icon == null) {
                    try {
                        val response =
                                AppSingleton.getHttpClient().newCall(
                                        Request.Builder()
                                                .url("http://static.media-host.example/tv/achievements/$code/icon.svg")
                                                .build()
                                ).execute()
                        try {
                        if (response.code == 200) {
                            val inputStream = response.body?.byteStream()
                            if (inputStream != null) {

                                val svg = SVG.getFromInputStream(inputStream)
                                val hwi = (32 * mDp).toInt()
                                // The height is fixed at 32 dp and the width follows the SVG
                                // aspect ratio; e.g. mDp 2 and ratio 1.5 give a 96×64 px bitmap.
                                val wwi = (hwi * svg.documentAspectRatio).toInt()
                                val picture = svg.renderToPicture(wwi, hwi)

                                icon = Bitmap.createBitmap(wwi, hwi, Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(icon!!)
                                canvas.drawPicture(picture, canvas.clipBounds)
                                RightData.putBitmapToCache(icon, "achieveIcon$code")
                            }
                        }
                        } finally {
                            // Closing in finally releases the connection whether or not the status
                            // is 200 or parsing fails.
                            response.close()
                        }
                    } catch (ex: Exception) {
                        // Failures only leave icon null, and the card is then drawn without it.
                        ex.printStackTrace()
                    }
                }

                if (back == null) {
                    try {
                        val bitmap = NetHelper.getBitmap("http://static.media-host.example/tv/achievements/$code/background.png")
                        if (bitmap != null) {
                            // 144 dp, the badge width at full open (scaleSelect 1.5), so the image
                            // fills the badge.
                            val w = (96 * mDp * 1.5f).toInt()
                            back = Bitmap.createScaledBitmap(bitmap, w, w, false)
                            RightData.putBitmapToCache(back, "achieveBack$code")
                            // createScaledBitmap can return the same instance when no scaling is
                            // needed, so the source is recycled only when a new bitmap was made.
                            if (back !== bitmap) bitmap.recycle()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // The card may have been rebound during the download; the check is repeated on the
                // main thread because mAchieve can change again before the post runs.
                if (code == mAchieve?.code) {
                    Handler(Looper.getMainLooper()).post(Runnable {
                        if (code == mAchieve?.code) {
                            if (icon != null)
                                mIcon = icon
                            if (back != null)
                                mBack = back
                            invalidate()
                        }
                    })
                }
            }
        }
    }


    // Builds the badge as a regular polygon with the given number of corners
    private fun makePath(angles: Int) {
        // Vertices lie on a 46 dp circle centred in the 96 dp box, leaving a 2 dp margin for the
        // stroke. They start at 90°, which is straight down because the y axis points down. E.g. 6
        // corners give 90, 150, 210, 270, 330 and 30 degrees.
        val center = 48 * mDp
        val radius = 46 * mDp

        mPathBadge.reset()
        val delta = 360.0 / angles
        var angle = 90.0
        var a = Math.toRadians(angle)
        var x = (radius * cos(a)).toFloat()
        var y = (radius * sin(a)).toFloat()
        mPathBadge.moveTo(center + x, center + y)

        for (index in 1 until angles) {
            angle = index * delta + 90.0
            // Only normalizes the angle; cos and sin give the same point either way.
            if (angle > 360) angle -= 360
            a = Math.toRadians(angle)
            x = (radius * cos(a)).toFloat()
            y = (radius * sin(a)).toFloat()

            mPathBadge.lineTo(center + x, center + y)
        }
        mPathBadge.close()
    }

    /**
     * Wraps the text into at most two lines of 136 dp using the 16 dp text size. A null text
     * yields null, and onDraw then skips the description.
     */
    private fun makeDescription(text: String?, width: Int = (136 * mDp).toInt(), maxlines: Int = 2): Array<String>? {
        if (text == null) return null
        mPaintText.textSize = 16 * mDp
        return V2Helper.getStaticLayout(text, width, mPaintText, maxlines)
    }

    private var mColorFilter: PorterDuffColorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

    /**
     * The icon tint moves from white to cyan as the card opens. The banner is shown on reaching
     * exactly 1 and hidden on leaving 1. The old value is checked before super is updated, which
     * is what makes the leave test work.
     */
    override var mOpenFraction: Float
        get() = super.mOpenFraction
        set(value) {
            if (value != super.mOpenFraction) {
                mColorFilter = PorterDuffColorFilter(
                        V2Helper.getColorDiff(value, Color.WHITE, 0xFF00BCD4.toInt()), PorterDuff.Mode.SRC_IN)

                if (value == 1.0f) mBannerShow = true
                if (super.mOpenFraction == 1f) mBannerShow = false
                super.mOpenFraction = value
            }
        }

    /**
     * Draw order is banner, badge fill, clipped background, outline, then icon, so the badge
     * always covers the banner's inner end.
     */
    override fun onDraw(canvas: Canvas) {

        val scaleSelect = 1.0f + 0.5f * mOpenFraction
        val width = 96 * mDp * scaleSelect
        // At mSelectedFraction 0 the badge hugs the right edge, and at 1 the left. E.g. a 320 dp
        // visible width with a 144 dp badge puts the centre at left + 248 dp, then at left + 72
        // dp.
        val centerX = mRectVisible.left + (mRectVisible.width() - width) * (1 - mSelectedFraction) + width / 2f
        val centerY = mRectVisible.top + mRectVisible.height() / 2f


        if (mBannerFraction > 0 ) {
            canvas.save()
            mRectF.set(mRectVisible)
            mMatrix.reset()

            val p: Path
            val l: Float
            val x: Float

            // The banner extends to whichever side has room and is clipped at the badge centre. It
            // slides out from behind the badge.
            if (mSelectedFraction < 0.5f) {
                mRectF.right = centerX
                canvas.clipRect(mRectF)
                // At fraction 1 the ribbon spans [centerX − 248 dp, centerX]; at 0 it lies wholly
                // right of the clip and is invisible.
                x = centerX - (mBannerWidth * mDp) * mBannerFraction
                mMatrix.postTranslate(x, (mRectVisible.height() - 112 * mDp) / 2)
                mPathBannerL.transform(mMatrix, mPathDraw)
                p = mPathBannerLineL
                l = 6 * mDp
            } else {
                mRectF.left = centerX
                canvas.clipRect(mRectF)
                // At fraction 0 the ribbon lies wholly left of the clip; at 1 it starts at
                // centerX.
                x = centerX - (mBannerWidth * mDp) * (1 - mBannerFraction)
                mMatrix.postTranslate(x, (mRectVisible.height() - 112 * mDp) / 2)
                mPathBannerR.transform(mMatrix, mPathDraw)
                p = mPathBannerLineR
                l = -6 * mDp
            }

            mPaint.color = V2Helper.getColorDiff(mSelectedFraction, mColorBanner, mColorBannerSelected)
            mPaint.alpha = (255 * mBannerFraction).toInt()
            mPaint.style = Paint.Style.FILL

            canvas.drawPath(mPathDraw, mPaint)

            // The three stripes default to translucent white. Because the paint keeps an assigned
            // colour, the number of stripes in the achievement colour equals level capped at 3;
            // e.g. level 2 leaves the first stripe white and colours the last two. A colour of 0
            // disables this.
            mPaint.color = V2Helper.getColor(mBannerFraction, 0x4DFFFFFF)

            if ((mAchieve == null || mAchieve?.color != 0) && (mAchieve?.level ?: -1) > 2)
                mPaint.color = mAchieve!!.color

            p.transform(mMatrix, mPathDraw)
            canvas.drawPath(mPathDraw, mPaint)

            if ((mAchieve == null || mAchieve?.color != 0) && mAchieve?.level == 2)
                mPaint.color = mAchieve!!.color

            // Each stripe moves 6 dp further into the ribbon; the sign depends on the side.
            mMatrix.postTranslate(l, 0f)
            p.transform(mMatrix, mPathDraw)
            canvas.drawPath(mPathDraw, mPaint)

            if ((mAchieve == null || mAchieve?.color != 0) && mAchieve?.level == 1)
                mPaint.color = mAchieve!!.color
            mMatrix.postTranslate(l, 0f)
            p.transform(mMatrix, mPathDraw)
            canvas.drawPath(mPathDraw, mPaint)

            mPaint.color = V2Helper.getColor(mBannerFraction, 0x4DFFFFFF)


            if (mAchieve != null) {
                val y = (centerY - 56 * mDp)
                // Text shifts 32 dp right as selection grows, which keeps it clear of the notch on
                // either side.
                val tx = x + mDp * (-8 + mSelectedFraction * 32)
                mPaint.textSize = 16 * mDp

                mPaint.alpha = (0.87f * 255 * mBannerFraction).toInt()
                canvas.drawText(mTitle, tx + 48 * mDp, y + 32 * mDp, mPaint)

                // Amounts are in hundredths and truncated, e.g. bonus 250 shows +2. A bonus takes
                // precedence over money.
                val bs = if (mAchieve!!.bonus > 0) "+${mAchieve!!.bonus/100} $mBonusText." else if (mAchieve!!.money > 0) "+${mAchieve!!.money/100}₴" else ""
                canvas.drawText((if (mData.isEmpty()) bs else "$bs   $mData"), tx + 48 * mDp, y + 96 * mDp, mPaint)

                if (mDescription != null) {
                    mPaint.alpha = (0.7f * 255 * mBannerFraction).toInt()
                    canvas.drawText(mDescription!![0], tx + 56 * mDp, y + 54 * mDp, mPaint)
                    if (mDescription!!.size > 1)
                        canvas.drawText(mDescription!![1], tx + 56 * mDp, y + 72 * mDp, mPaint)
                }
            }
            canvas.restore()
        }

        // E.g. at full open the angle is 90° unselected, 0° at half selection and −90° fully
        // selected; when closed there is no rotation.
        val angle = (mRotateAngle - (2 * mRotateAngle) * mSelectedFraction) * mOpenFraction

        mMatrix.reset()
        // The rotation is about the unscaled path's own centre and comes before scale and
        // translate, so the badge spins in place.
        mMatrix.postRotate(angle, 48 * mDp, 48 * mDp)
        mMatrix.postScale(scaleSelect, scaleSelect)
        mMatrix.postTranslate(centerX - width / 2, centerY - width / 2)

        mPathBadge.transform(mMatrix, mPathDraw)

        val color = backColor
        mPaint.style = Paint.Style.FILL
        mPaint.color = V2Helper.getColorDiff(mOpenFraction, color, 0xFFEEEEEE.toInt())
        canvas.drawPath(mPathDraw, mPaint)

        // The background is clipped to the rotated polygon and turned by the same angle, so it
        // stays aligned with the badge while fading in.
        if (mBack != null && mOpenFraction > 0) {
            canvas.save()
            canvas.clipPath(mPathDraw)
            canvas.rotate(angle, centerX, centerY)
            mPaint.alpha = (255 * mOpenFraction).toInt()

            canvas.drawBitmap(mBack!!, centerX - mBack!!.width / 2 , centerY - mBack!!.height / 2, mPaint)
            canvas.restore()
        }

        mPaint.color = color
        mPaint.strokeWidth = 4 * mDp
        mPaint.style = Paint.Style.STROKE
        // The outline shifts from the row colour to cyan as the card opens. The stroke width is
        // reset afterwards because mPaint is shared.
        mPaint.color = V2Helper.getColorDiff(mOpenFraction, color, 0xFF00BCD4.toInt())
        canvas.drawPath(mPathDraw, mPaint)
        mPaint.strokeWidth = 0f

        mPaint.style = Paint.Style.FILL_AND_STROKE

        if (mIcon != null) {
            mPaint.color = Color.WHITE
            if (mOpenFraction > 0) {
                mPaint.alpha = (255 * mOpenFraction).toInt()
                mMatrix.reset()
                // The backing path is 14 dp larger than the icon, so subtracting 7 dp more centres
                // it on the badge.
                mMatrix.postTranslate(
                        centerX - 7 * mDp - mIcon!!.width / 2,
                        centerY - 7 * mDp - mIcon!!.height / 2)
                mPathIconBack.transform(mMatrix, mPathDraw)
                canvas.drawPath(mPathDraw, mPaint)
            }

            mRectF.set(centerX - 16 * mDp, centerY - 16 * mDp, centerX + 16 * mDp, centerY + 16 * mDp)
            mPaint.alpha = 255
            // The filter is set only for the icon and cleared at once so it does not tint the
            // other shapes drawn with mPaint.
            mPaint.colorFilter = mColorFilter
            canvas.drawBitmap(mIcon!!, centerX - mIcon!!.width / 2, centerY - mIcon!!.height / 2, mPaint)
            mPaint.colorFilter = null
        }

    }

    /**
     * Each animation frame writes mBannerFraction, whose setter invalidates the view.
     */
    private val mBannerAnimator = ValueAnimator().apply {
        this.addUpdateListener {
            mBannerFraction = it.animatedValue as Float
        }
    }

    fun bind(achieve: SocialDriver.Achieve) {
        mAchieve = achieve
    }

    /**
     * Only BACK reaches the parent handler; every other key-up is reported as consumed.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                return super.onKeyUp(keyCode, event)
            }
        }
        return true
    }

}
