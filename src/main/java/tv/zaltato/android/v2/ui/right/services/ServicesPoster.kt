/*
 * Draws a service-packet card with channel counts, catch-up and time-shift rows, a stacked screens
 * badge, the order state with a date, a strip of period bars and an animated price line. A packet
 * arrives through data or setData, which sets the card color, starts a pattern load off the main
 * thread and works out the order state. While attached, the view observes RightData, which pushes
 * the selected period length and period-state changes. Drawing is split over the overridden Poster
 * hooks onDraw, drawContent, drawPocket and drawBottom, which blend layouts by the inherited focus
 * and compact fractions.
 */
package tv.zaltato.android.v2.ui.right.services

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Looper
import android.text.TextPaint
import android.util.AttributeSet

import androidx.core.content.ContextCompat

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.NetHelper
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.right.Poster
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.utils.V2Helper

/**
 * Card view that reads its state from MeData and RightData and keeps only derived texts, price
 * animation values and the loaded pattern.
 */
class ServicesPoster @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : Poster(context, attrs, defStyleAttr), RightData.Observer {

    /**
     * Both icons are mutated so that setting their alpha while drawing does not change other users
     * of the same drawable.
     */
    private val mTimeShift = V2Helper.getDrawable(context, R.drawable.ic_pause_circle)!!.mutate()
    private val mCatchUp = V2Helper.getDrawable(context, R.drawable.ic_history)!!.mutate()
    /**
     * Symmetric sheen band: transparent at both ends, brightest in the middle. drawContent
     * stretches it past the card and rotates it.
     */
    private val mGradient = GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
            0x00000000, 0x03030303, 0x060E0E0E,
            0x101F1F1F, 0x13383838, 0x18575757,
            0x237E7E7E, 0x27ACACAC, 0x32E0E0E0,
            0x38FFFFFF, 0x32E5E5E5, 0x27B0B0B0,
            0x23818181, 0x18595959, 0x13393939,
            0x10202020, 0x060E0E0E, 0x03030303,
            0x00000000
        )
    )
    /**
     * Reused each frame to set the pattern's saturation from the focus and compact fractions.
     */
    private val mColorMatrix = ColorMatrix()
    private val mColorAccent = ContextCompat.getColor(context, R.color.accent)
    private val mColor = Color.WHITE
    private val mRectF = RectF()
    private val mRect = Rect()

    /**
     * The size of this paint is changed many times during a frame, so each draw step sets the size
     * it needs first.
     */
    private val mPaintText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typefaces.getTypefase(true) }
    private val mPaintTextLight = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typefaces.getTypefase(true, 2)
        textSize = 28 * mDp
    }

    private var mPacket: MeData.PrimaryPacket? = null
    /**
     * -1 until the first packet is set. 0 to 4 follow the getOrderState codes. Any value above 0
     * counts as ordered and collapses the catch-up and time-shift labels.
     */
    private var mOrderState = 0
    private var mOrderTextState = ""
    private var mOrderTextFromTo: String? = null
    private var mOrderTextDay: String? = null
    private var mOrderTextMonthTime: String? = null

    private var mPeriodDays = 0
    /**
     * Price-line period count in weeks, derived as days / 7 and stepped during the price
     * animation.
     */
    private var mPriceLen = 1

    private var mPattern: Drawable? = null
    private val mBlister = V2Helper.getDrawable(context, R.drawable.services_card_blister)!!.mutate()

    private var mTextCathUpDays: String? = null
    private var mTextTimeShiftMin: String? = null
    private var mTextChannels: String? = null

    private var mTextCathUp = resources.getString(R.string.service_card_arch)
    private var mTextTimeShift = resources.getString(R.string.service_card_pause)

    private var mTextScreens = resources.getString(R.string.service_card_screens)
    private var mTextPrice = context.getString(R.string.service_card_price_7)

    /**
     * Height of a "0" at 16dp. Half of it is added to a row's middle to get a baseline that
     * centers the text beside a 24dp icon.
     */
    private val mTextHeight16: Int

    /**
     * From/to pairs captured when the period length changes. The animator blends between them, and
     * mPriceLen and mPriceValue hold the current step.
     */
    private var mPriceLenFrom = 0
    private var mPriceLenTo = 0
    private var mPriceValueFrom = 0
    private var mPriceValueTo = 0
    private var mChangeFraction = 0f
    private var mPriceValue = 0
    /**
     * Each frame forwards the animated 0..1 value to setMChangeFraction, which recomputes the
     * shown numbers and redraws.
     */
    private val mChangeAnimator = ValueAnimator().apply {
        setFloatValues(0.0f, 1.0f)
        addUpdateListener { setMChangeFraction(it.animatedValue as Float) }
    }

    init {
        mOrderState = -1
        mPaintText.textSize = 16 * mDp
        // Measured once at 16dp. drawContent resets the size to 16dp before using the height for
        // alignment.
        mPaintText.getTextBounds("0", 0, 1, mRect)
        mTextHeight16 = mRect.height()
    }

    /**
     * The setter casts to PrimaryPacket, so a value of any other type fails the cast. Reading
     * returns the packet that was last accepted.
     */
    override var data: Any?
        get() = mPacket
        set(data) {
            setMPacket(data as MeData.PrimaryPacket?)
        }

    fun setData(primaryPacket: MeData.PrimaryPacket?) {
        setMPacket(primaryPacket)
    }

    /**
     * RightData callback for a new selected period length.
     */
    override fun onChangePeriodDays(value: Int) {
        setMPeriodDays(value)
    }

    /**
     * Recomputes the state texts even if the state did not change, because the dates come from
     * MeData and RightData. It always redraws, even when there is no packet yet.
     */
    override fun onChangePeriodsState() {
        mPacket?.let { setMOrderState(getOrderState(it)) }
        invalidate()
    }

    // 0: available, 1: current, 2: next, 3: packet of the suspend period, 4: current but suspended
    private fun getOrderState(packet: MeData.PrimaryPacket): Int {
        // The suspend-period packet is checked first, so a packet that is both the suspend packet
        // and the current one reports 3, not 4.
        return if (packet.id == MeData.mPeriodSuspend?.primaryPacket?.id) 3
        else if (packet.id == MeData.mPeriodNow.primaryPacket.id)
            if (MeData.mPeriodNow.suspendPeriod != null) 4
            else if (MeData.mPeriodNow.actual.from >= 0) 1
            else 3
        else if (packet.id == MeData.mPeriodNext.primaryPacket.id) 2
        else 0
    }

    /**
     * Uses ceil so that the values round up toward the target. For example, going from 1 to 4
     * weeks at fraction 0.5 gives ceil(2.5) = 3. Going from 100 to 250 gives ceil(175.0) = 175. At
     * fraction 1 both values reach their targets exactly.
     */
    private fun setMChangeFraction(value: Float) {
        mChangeFraction = value
        mPriceLen = ceil(mPriceLenFrom + (mPriceLenTo - mPriceLenFrom) * value).toInt()
        mPriceValue = ceil(mPriceValueFrom + (mPriceValueTo - mPriceValueFrom) * value).toInt()
        invalidate()
    }

    /**
     * Sets the state label, the optional from/to date texts and the labels shown after the counts.
     * Those labels need mPacket, so they are left unchanged while there is no packet.
     */
    private fun setMOrderState(value: Int) {
        mOrderState = value
        mOrderTextState = context.getString(when (value) {
            1 -> R.string.service_card_actively
            2 -> R.string.service_card_actively_next
            3 -> R.string.service_card_actively_promo
            4 -> R.string.service_card_suspended
            else -> R.string.service_card_available
        })

        // In state 4 the suspend period's end is in seconds, so it is scaled by 1000 before it is
        // passed to Date, which takes milliseconds. The other states use RightData.time directly.
        val time = if (value == 4 && MeData.mPeriodSuspend != null) MeData.mPeriodSuspend!!.actual.to * 1000 else RightData.time
        // State 3, or a time that is not positive, clears all three date texts. drawPocket then
        // draws only the state label.
        if (value == 3 || time <= 0) {
            mOrderTextFromTo = null
            mOrderTextDay = null
            mOrderTextMonthTime = null
        } else {
            mOrderTextFromTo = context.getString(
                if (value == 1 || value == 4) R.string.service_card_actively2
                else R.string.service_card_available2
            )
            // The day number is kept apart from the month and time so that drawPocket can draw it
            // in the larger light font.
            mOrderTextDay = SimpleDateFormat("d", AppSingleton.getLocale()).format(Date(time))
            mOrderTextMonthTime = SimpleDateFormat("MMM HH:mm", AppSingleton.getLocale()).format(Date(time))
        }

        mPacket?.also {
            mTextChannels = V2Helper.getStringByNumber(context, it.channelKit.sdCount, 0)
            mTextTimeShiftMin = V2Helper.getStringByNumber(context, 0, 1)
            mTextCathUpDays = V2Helper.getStringByNumber(context, 0, 2)
        }
    }

    /**
     * Ignores a repeated value. Without a packet it only stores the days, and setMPacket later
     * reads the price for them.
     */
    private fun setMPeriodDays(value: Int) {
        if (value != mPeriodDays) {
            mPeriodDays = value
            mPacket?.also {
                // Cancelling first and taking the current mPriceLen and mPriceValue as the start
                // lets a new change begin from whatever an unfinished animation last showed.
                mChangeAnimator.cancel()
                mPriceLenFrom = mPriceLen
                // For example, 28 days gives 4 weeks. Lengths under 7 days give 0.
                mPriceLenTo = value / 7
                mPriceValueFrom = mPriceValue
                // The price entry for the selected day count is divided by 100 with integer
                // truncation. For example, 25050 gives 250.
                mPriceValueTo = it.price[value] / 100

                // Animates only when V2Helper reports the view visible. Otherwise it jumps
                // straight to fraction 1 so that the final numbers are shown.
                if (V2Helper.checkVisibility(this))
                    mChangeAnimator.start()
                else
                    setMChangeFraction(1.0f)
            }
        }
    }

    /**
     * A null packet is ignored, so once a packet is set the card cannot be cleared through this
     * path.
     */
    private fun setMPacket(value: MeData.PrimaryPacket?) {
        if (value != mPacket) {
            if (value == null)
                return
            mPacket = value
            // The old pattern is dropped at once so that the plain color shows until the new
            // pattern loads. getPattern also drops results for an outdated packet.
            mPattern = null
            // In partner mode the partner's color and remote image replace the packet's own
            // marketing look.
            if (MeData.isPartnerMode) {
                MeData.getPartnerInfo()!!.also {
                    color = it.color
                    getPattern(url = "http://static.tvservice.example/tv/partner_packets/" + it.code + "/android.png")
                }
            } else {
                color = value.marketing.color
                // Level 0 or below requests no pattern, and the card stays a solid color.
                if (value.marketing.level > 0)
                    getPattern(value.marketing.level)
            }
            // Runs after mPacket is assigned, because setMOrderState reads mPacket for the channel
            // labels.
            setMOrderState(getOrderState(value))
            // Set directly, without animation, so a new packet shows its price at once for the
            // current period length.
            mPriceValue = value.price[mPeriodDays] / 100

            invalidate()
        }
    }

    /**
     * Registers first, then pulls the current period length and state, so changes made while the
     * view was detached are caught up.
     */
    override fun onAttachedToWindow() {
        RightData.registerObserver(this)
        onChangePeriodDays(RightData.periodDays)
        onChangePeriodsState()
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        RightData.unregisterObserver(this)
        super.onDetachedFromWindow()
    }

    /**
     * Notch shape 48dp wide: a left half-circle, a shallow middle arc and a right half-circle,
     * joined into one closed outline.
     */
    private val mPerfPath = Path().apply {
        arcTo(RectF(0.0f, 4 * mDp, 12 * mDp, 16 * mDp), 90f, 180f, true)
        arcTo(RectF(16 * mDp, 0 * mDp, 32 * mDp, 12 * mDp), 200f, 140f, false)
        arcTo(RectF(36 * mDp, 4 * mDp, 48 * mDp, 16 * mDp), 270f, 180f, false)
        close()
    }

    override fun onDraw(canvas: Canvas) {
        mPacket ?: return
        // The notch sits 8dp lower when unfocused and rises to 0 offset at full focus.
        val notchOffset = 8 * mDp * (1 - mFocusedFraction)
        mMatrix.reset()
        // Subtracting half of the 48dp path width centers the notch horizontally.
        mMatrix.postTranslate(width / 2 - 24 * mDp, notchOffset + 4 * mDp)
        mPerfPath.transform(mMatrix, mPath)
        // Everything drawn after this, including super.onDraw, skips the notch area. clipOutPath
        // is used from API 26, and the DIFFERENCE op on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) canvas.clipOutPath(mPath)
        else canvas.clipPath(mPath, Region.Op.DIFFERENCE)

        if (mPattern != null) {
            // 76.5 is 0.3 of 255. The blister fades as either focus or compact grows. For example,
            // compact 0 and focus 0.5 give (0.5 × 76.5).toInt() = 38.
            val blisterAlpha = (min(1.0f - mCompactFraction, 1.0f - mFocusedFraction) * 76.5f).toInt()
            if (blisterAlpha > 0) {
                mBlister.alpha = blisterAlpha
                // The blister covers the card except for the bottom 48dp.
                mRect.set(canvas.clipBounds.left, canvas.clipBounds.top, canvas.clipBounds.right, (canvas.clipBounds.bottom - 48 * mDp).toInt())
                mBlister.bounds = mRect
                mBlister.draw(canvas)
            }
        }

        super.onDraw(canvas)
    }

    private val mScreenPath = Path().apply {
        var x = 0.0f
        var y = 0.0f
        lineTo(x + 12 * mDp, y + 0 * mDp)
        lineTo(x + 0 * mDp, y + 72 * mDp)
        close()
    }

    /**
     * Paints the card body, then the sheen, the hover tint, the channel counts, the catch-up and
     * time-shift rows and the screens badge, in that order. The order decides which part overlaps
     * which.
     */
    override fun drawContent(canvas: Canvas) {

        if (mPattern == null) {
            mPaint.color = color
            canvas.drawRect(canvas.clipBounds, mPaint)
        } else {
            // Saturation is 0 (grayscale) while both fractions are 0, and full color once either
            // reaches 1.
            mColorMatrix.setSaturation(max(mFocusedFraction, mCompactFraction))
            mPattern!!.colorFilter = ColorMatrixColorFilter(mColorMatrix)
            mPattern!!.bounds = canvas.clipBounds
            mPattern!!.draw(canvas)
        }

        // getClipBounds returns a new Rect, so resizing it does not change the canvas clip. The
        // band is made 200px taller at the top and bottom, then shifted up 100px, so that its ends
        // stay off the card when rotated.
        canvas.clipBounds.also {
            it.inset(0, -200)
            it.offset(0, -100)
            mGradient.bounds = it
        }
        canvas.save()
        // Tilts the sheen from 9° to 16° around the view center as focus goes from 0 to 1.
        canvas.rotate(9 + mFocusedFraction * 7, (width / 2).toFloat(), (height / 2).toFloat())
        mGradient.draw(canvas)
        canvas.restore()

        // The hover tint is only laid over the plain color fill. Pattern cards show focus through
        // saturation instead.
        if (mPattern == null && mFocusedFraction > 0) {
            mPaint.color = V2Helper.getColor(mFocusedFraction, mColorHover)
            canvas.drawRect(canvas.clipBounds, mPaint)
        }

        mPaintText.color = mColor
        mPaintText.alpha = 221
        mPaintTextLight.color = mPaintText.color
        mPaintTextLight.alpha = mPaintText.alpha
        mPaintTextLight.textSize = 34 * mDp
        mPaintText.textSize = 16 * mDp

        // Three-digit SD counts start 10dp from the edge instead of 16dp. The HD count on the
        // right mirrors this.
        var textX = canvas.clipBounds.left + (if (mPacket!!.channelKit.sdCount < 100) 16 * mDp else 10 * mDp)
        var textY = canvas.clipBounds.top + 36 * mDp
        canvas.drawText("" + mPacket!!.channelKit.sdCount, textX, textY, mPaintTextLight)
        // The label starts 2dp after the count, which is measured in the same 34dp light font it
        // was drawn with.
        canvas.drawText(mTextChannels!!, textX + 2 * mDp + mPaintTextLight.measureText(mPacket!!.channelKit.sdCount.toString()), textY, mPaintText)
        val tvR = canvas.clipBounds.right - (if (mPacket!!.channelKit.sdCount < 100) 16 * mDp else 10 * mDp) - mPaintText.measureText("HD")

        canvas.drawText("HD", tvR, textY, mPaintText)
        mPaintTextLight.textSize = 28 * mDp
        // The HD count is set to 28dp and right-aligned 2dp before the "HD" label.
        canvas.drawText(mPacket!!.channelKit.hdCount.toString(), tvR - (2 * mDp + mPaintTextLight.measureText(mPacket!!.channelKit.hdCount.toString())), textY, mPaintTextLight)

        // Once the packet is ordered, the rows stay in compact layout regardless of
        // mCompactFraction.
        val catchUpFraction = if (mOrderState > 0) 1.0f else mCompactFraction
        textY += 12 * mDp
        textX = canvas.clipBounds.left + 16 * mDp
        var size = 24 * mDp
        mCatchUp.alpha = 221
        mCatchUp.setBounds(textX.toInt(), textY.toInt(), (textX + size).toInt(), (textY + size).toInt())
        mCatchUp.draw(canvas)

        // The label is right-aligned inside a clip of width catchUpWidth. As it shrinks to 0 the label
        // slides out under the icon.
        val catchUpWidth = (1 - catchUpFraction) * (mPaintText.measureText(mTextCathUp) + 4 * mDp)
        // textY moves from the icon top to the row's text baseline: 12dp to the icon middle, plus
        // half the text height.
        textX += size
        textY += 12 * mDp + mTextHeight16 / 2

        if (catchUpWidth > 0) {
            canvas.save()
            // The clip spans the 24dp icon height, so the sliding label is cut off at the icon
            // edge.
            mRectF.set(textX, textY - 12 * mDp - mTextHeight16 / 2, textX + catchUpWidth, textY + 12 * mDp - mTextHeight16 / 2)
            canvas.clipRect(mRectF)
            canvas.drawText(mTextCathUp, textX + catchUpWidth - mPaintText.measureText(mTextCathUp), textY, mPaintText)
            canvas.restore()
        }

        textX += catchUpWidth + 4 * mDp
        canvas.drawText("--", textX, textY, mPaintText)
        textX += 2 * mDp + mPaintText.measureText("--")
        canvas.drawText(mTextCathUpDays!!, textX, textY, mPaintText)


        // The time-shift row starts 32dp below the catch-up row. As catchUpFraction reaches 1 it
        // rises onto the same row.
        textY = textY - 12 * mDp - mTextHeight16 / 2 + 32 * mDp * (1 - catchUpFraction)
        // Width of the part after the icon ("--", the gaps and the minutes text), used to
        // right-align the row in compact layout.
        size = mPaintText.measureText("--") + 6 * mDp + mPaintText.measureText(mTextTimeShiftMin!!)
        val timeShiftWidth = (1 - catchUpFraction) * (mPaintText.measureText(mTextTimeShift) + 4 * mDp)

        textY += 12 * mDp + mTextHeight16 / 2

        textX = canvas.clipBounds.left + 16 * mDp
        // Slides the icon from 16dp on the left to where the row ends 40dp from the right edge. At
        // fraction 0.5 it sits halfway between the two.
        textX += (canvas.clipBounds.right - 40 * mDp - size - textX) * catchUpFraction
        mTimeShift.alpha = 221
        mTimeShift.setBounds(textX.toInt(), (textY - 12 * mDp - mTextHeight16 / 2).toInt(), (textX + 24 * mDp).toInt(), (textY + 12 * mDp - mTextHeight16 / 2).toInt())
        mTimeShift.draw(canvas)
        textX += 24 * mDp

        if (timeShiftWidth > 0) {
            canvas.save()
            mRectF.set(textX, textY - 12 * mDp - mTextHeight16 / 2, textX + timeShiftWidth, textY + 12 * mDp - mTextHeight16 / 2)
            canvas.clipRect(mRectF)
            canvas.drawText(mTextTimeShift, textX + timeShiftWidth - mPaintText.measureText(mTextTimeShift), textY, mPaintText)
            canvas.restore()
        }

        textX += timeShiftWidth + 4 * mDp
        canvas.drawText("--", textX, textY, mPaintText)
        textX += 2 * mDp + mPaintText.measureText("--")
        canvas.drawText(mTextTimeShiftMin!!, textX, textY, mPaintText)


        // Drawn before the screens badge, so the badge paints over the ripple.
        drawRipple(canvas)
        textX = 16 * mDp
        textY += 28 * mDp - mTextHeight16 / 2
        val len = 128 * mDp
        val h = 72 * mDp

        // One card is drawn behind the front card for each extra stream, farthest first. Each is
        // offset 8dp right and 2dp down per level. For example, 3 streams draw levels 2 and 1,
        // then the front card.
        for (i in mPacket!!.additionalServices.streams - 1 downTo 1) {
            mPaint.color = 0xff212121.toInt()
            mRectF.set(textX + 8f * mDp * i, textY + 2f * mDp * i, textX + 8f * mDp * i + len, textY + 2f * mDp * i + h)
            canvas.drawRoundRect(mRectF, 4 * mDp, 4 * mDp, mPaint)
            mPaint.color = 0xff37474f.toInt()
            // A 1dp inset fill in a lighter color leaves a dark 1dp border.
            mRectF.inset(mDp, mDp)
            canvas.drawRoundRect(mRectF, 4 * mDp, 4 * mDp, mPaint)
        }

        mPaint.color = 0xff212121.toInt()
        mRectF.set(textX, textY, textX + len, textY + h)
        canvas.drawRoundRect(mRectF, 4 * mDp, 4 * mDp, mPaint)

        canvas.save()
        mPaint.color = 0x08FFFFFF
        mRectF.set(textX, textY, textX + 72 * mDp, textY + h)
        // The faint fill is clipped to the left 72dp. The triangle below then extends it with a
        // slanted edge 12dp wide at the top.
        canvas.clipRect(mRectF)
        mRectF.set(textX, textY, textX + len, textY + h)
        canvas.drawRoundRect(mRectF, 4 * mDp, 4 * mDp, mPaint)
        canvas.restore()

        mMatrix.reset()
        mMatrix.postTranslate(textX + 72 * mDp, textY)
        mScreenPath.transform(mMatrix, mPath)
        canvas.drawPath(mPath, mPaint)

        mPaintText.textSize = 14 * mDp
        canvas.drawText(mTextScreens, textX + 16 * mDp, textY + 28 * mDp, mPaintText)

        mPaintTextLight.textSize = 28 * mDp
        // The stream count is right-aligned 16dp from the front card's right edge.
        canvas.drawText(mPacket!!.additionalServices.streams.toString(), textX + len - 16f * mDp - mPaintTextLight.measureText(mPacket!!.additionalServices.streams.toString()), textY + 37f * mDp, mPaintTextLight)
    }

    /**
     * Draws the order-state pocket and its date, then the period bars along the bottom.
     */
    override fun drawPocket(canvas: Canvas, offset_: Float) {

        val stateFraction = if (mOrderState > 0) 1.0f else mCompactFraction
        // The pocket is pushed 40dp lower while stateFraction is 0 and reaches the given offset at
        // 1.
        val offset = offset_ + 40 * mDp * (1 - stateFraction)
        super.drawPocket(canvas, offset)

        val fontSizeBase = 16f * mDp
        mPaintText.textSize = fontSizeBase

        if (stateFraction > 0) {
            // Current (1) and promo (3) states use the accent color. The other states use white.
            mPaintText.color = if (mOrderState == 1 || mOrderState == 3) mColorAccent else mColor

            val stateAlpha = when (mOrderState) {
                0 -> 0.5f
                1 -> 1.0f
                2 -> 0.87f
                3 -> 1.0f
                4 -> 0.87f
                else -> 0.87f
            }

            // For example, state 2 at full fraction gives 255 × 0.87 = 221. State 0 halves the
            // opacity, as does an uninitialized -1 state only if it falls back to 0.87.
            mPaintText.alpha = (0xFF * stateAlpha * stateFraction).toInt()
            mPaintTextLight.color = mPaintText.color
            mPaintTextLight.alpha = mPaintText.alpha
            mPaintText.textSize = fontSizeBase
            mPaintTextLight.textSize = 28 * mDp

            var textX = 16 * mDp
            var textY = canvas.clipBounds.bottom - 48 * mDp + offset

            canvas.drawText(mOrderTextState, textX, textY, mPaintText)

            // All three texts are set together in setMOrderState, so the date line appears only
            // when the state is not 3 and the time is positive.
            if (mOrderTextMonthTime != null && mOrderTextDay != null && mOrderTextFromTo != null) {
                // Laid out right to left: the month and time at 16dp from the right, then the day
                // in the large light font, then the from/to label, each 4dp apart.
                textX = canvas.clipBounds.right - 16 * mDp - mPaintText.measureText(mOrderTextMonthTime!!)
                textY += 32 * mDp
                canvas.drawText(mOrderTextMonthTime!!, textX, textY, mPaintText)

                textX -= 4 * mDp + mPaintTextLight.measureText(mOrderTextDay!!)
                canvas.drawText(mOrderTextDay!!, textX, textY, mPaintTextLight)

                textX -= 4 * mDp + mPaintText.measureText(mOrderTextFromTo!!)
                canvas.drawText(mOrderTextFromTo!!, textX, textY, mPaintText)
            }
        }
        drawProgress(canvas, canvas.clipBounds.bottom.toFloat())
    }

    // Bars for the current period and the period being ordered, with day or week ticks
    private fun drawProgress(canvas: Canvas, bottom: Float) {
        val altH = 4f * mDp
        // The total in days is the current period, with a negative length counted as 0, plus the
        // selected length.
        val fulllen = MeData.mPeriodNow.let { (if (it.daysLen < 0) 0 else it.daysLen) + mPeriodDays.toLong() }
        // Each bar has a 4dp gap at each end and between the two. With a current period there are
        // three gaps, otherwise two. For example, with width 312px, a 1px dp, 28 current days and
        // 28 selected days, each day is (312 - 12) / 56 ≈ 5.36px.
        val oneDayLen = (width - altH * if (MeData.mPeriodNow.daysLen > 0) 3f else 2f) / fulllen

        val lenNow = oneDayLen * if (MeData.mPeriodNow.daysLen < 0) 0 else MeData.mPeriodNow.daysLen
        val lenNewOrder = oneDayLen * mPeriodDays.toLong()
        val lenNext = oneDayLen * if (mPacket?.id == MeData.mPeriodNext.primaryPacket.id) MeData.mPeriodNext.daysLen else 0

        // Under 62 days in total, ticks mark every day and every seventh tick is 2dp. Otherwise
        // ticks mark weeks, all 2dp.
        val div = fulllen < 62
        var curAlt = altH
        mPaint.color = 0x4CFFFFFF

        if (MeData.mPeriodNow.daysLen > 0) {

            mPaint.alpha = 77
            mRectF.set(altH, bottom - altH, lenNow + altH, bottom - 2 * mDp)
            canvas.drawRect(mRectF, mPaint)

            // For the current period, the accent overlay covers the remaining share, anchored to
            // the bar's right end. For example, 10 of 30 days left fills the right third.
            if (mOrderState == 1) {
                val lenS = MeData.mPeriodNow.actual.to - MeData.mPeriodNow.actual.from
                val lenO = MeData.mPeriodNow.actual.to - System.currentTimeMillis() / 1000
                mRectF.left = mRectF.right - lenNow * (lenO.toFloat() / lenS)
                mPaint.color = mColorAccent
                canvas.drawRect(mRectF, mPaint)
            }

            // The next bar starts after the current bar plus one more 4dp gap.
            curAlt += altH + lenNow
            val sep = lenNow / if (div) MeData.mPeriodNow.daysLen else MeData.mPeriodNow.daysLen / 7
            // The ticks are drawn in the pocket color, so they appear as cuts in the bar.
            mPaint.color = mColorPocket
            mPaint.alpha = 0xff
            mPaint.strokeWidth = 1.0f
            mPaint.strokeWidth = mDp * if (div) 1 else 2
            var i = altH + sep
            var w = 0
            while (i < altH + lenNow) {
                if (div) {
                    if (++w == 7) {
                        w = 0
                        mPaint.strokeWidth = 2.0f * mDp
                    } else
                        mPaint.strokeWidth = mDp
                }
                canvas.drawLine(i, mRectF.top, i, mRectF.bottom, mPaint)
                i += sep
            }
            mPaint.strokeWidth = 0f
        }

        mPaint.color = 0x4CFFFFFF
        val sum = MeData.billAccount.balance.money
        val need = mPacket?.price?.get(mPeriodDays) ?: 0
        // The selected-period bar is dimmer when the account balance is below the price for that
        // length.
        mPaint.alpha = if (sum < need) 77 else 128
        mRectF.set(curAlt, bottom - altH, curAlt + lenNewOrder, bottom - 2 * mDp)
        canvas.drawRect(mRectF, mPaint)

        // If this packet is already booked as the next period, that overlap is shown brighter,
        // capped at the selected bar length.
        if (lenNext > 0) {
            mPaint.alpha = 222
            mRectF.set(curAlt, bottom - altH, curAlt + min(lenNext, lenNewOrder), bottom - 2 * mDp)
            canvas.drawRect(mRectF, mPaint)
        }

        val sep = lenNewOrder / if (div) mPeriodDays else mPeriodDays / 7
        mPaint.color = mColorPocket
        mPaint.alpha = 0xff
        mPaint.strokeWidth = mDp * if (div) 1 else 2
        var i = curAlt + sep
        var w = 0
        while (i < curAlt + lenNewOrder) {
            if (div) {
                if (++w == 7) {
                    w = 0
                    mPaint.strokeWidth = 2.0f * mDp
                } else
                    mPaint.strokeWidth = mDp
            }
            canvas.drawLine(i, mRectF.top, i, mRectF.bottom, mPaint)
            i += sep
        }

        // Resets the stroke width, because mPaint is also used for later fills.
        mPaint.strokeWidth = 0f
    }

    override fun drawBottom(canvas: Canvas) {
        super.drawBottom(canvas)

        val textY = canvas.clipBounds.bottom - 24 * mDp + mTextHeight16 / 2
        mPaintText.color = Color.WHITE
        // Opacity goes from 0.7 to 1.0 of 255 with focus, so about 178 to 255.
        mPaintText.alpha = (0xff * (0.7f + mFocusedFraction * 0.3f)).toInt()

        canvas.drawText(mPacket!!.channelKit.getName(), canvas.clipBounds.left + 16 * mDp, textY, mPaintText)
        // The price line is built right to left from the label: the week count, "/", then the
        // price with the currency sign.
        val priceX = canvas.clipBounds.right - 16 * mDp - mPaintText.measureText(mTextPrice)
        canvas.drawText(mTextPrice, priceX, textY, mPaintText)
        var x = priceX

        // During the animation the x step blends the widths of the start and target strings. This
        // makes the text slide as the digit count changes instead of jumping. Outside the
        // animation, the shown string is measured.
        if (mChangeFraction > 0 && mChangeFraction < 1)
            x -= 2 * mDp + (mPaintText.measureText(mPriceLenFrom.toString()) + (mPaintText.measureText(mPriceLenTo.toString()) - mPaintText.measureText(mPriceLenFrom.toString())) * mChangeFraction)
        else
            x -= 2 * mDp + mPaintText.measureText(mPriceLen.toString())

        canvas.drawText(mPriceLen.toString(), x, textY, mPaintText)
        x -= 2 * mDp + mPaintText.measureText("/")
        canvas.drawText("/", x, textY, mPaintText)

        if (mChangeFraction > 0 && mChangeFraction < 1)
            x -= 2 * mDp + (mPaintText.measureText("$mPriceValueFrom₴") + (mPaintText.measureText("$mPriceValueTo₴") - mPaintText.measureText("$mPriceValueFrom₴")) * mChangeFraction)
        else
            x -= 2 * mDp + mPaintText.measureText("$mPriceValue₴")

        canvas.drawText("$mPriceValue₴", x, textY, mPaintText)
    }

    /**
     * On the main thread it records the packet id and runs itself again on a worker thread through
     * AppSingleton.addThread. There it loads the drawable and posts the result back.
     */
    private fun getPattern(level: Int = -1, url: String? = null, id: MeData.MeId? = null) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            val packetId = mPacket!!.id
            AppSingleton.addThread("GetPattern " + mPacket!!.channelKit.getName()) { getPattern(level, url, packetId) }
        } else {
            // Drops the work if the packet changed since the request.
            if (id != mPacket?.id) return
            // Levels 1 to 3 pick a bundled drawable. Any other level needs a url, so a non-partner
            // level of 5 has no url and returns, and the card stays a solid color. A failed fetch
            // also returns.
            val pattern = if (1 > level || 3 < level) {
                url ?: return
                BitmapDrawable(resources, NetHelper.getBitmap(url) ?: return)
            } else {
                V2Helper.getDrawable(
                    context, when (level) {
                        1 -> R.drawable.s1
                        2 -> R.drawable.service_card_pattern_foil
                        else -> R.drawable.titan5
                    }
                ) ?: return
            }
            // Assigned on the main thread, where mPacket is also set.
            post {
                // Checked again after posting, because the packet can change while the pattern
                // loads.
                if (id == mPacket?.id) {
                    mPattern = pattern
                    invalidate()
                }
            }
        }
    }
}
