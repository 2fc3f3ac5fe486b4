/*
 * Provides a slider control for picking a subscription period. It draws the packet title, the
 * period in weeks, a stepped bar with week ticks, a price and an optional discount line. The view
 * observes RightData. On attach it registers and pulls the current packet, period and price, and
 * later callbacks drive two animators: one moves the period length in days, the other tweens the
 * price and discount from their old values to their new ones. Dragging moves the pointer freely,
 * and release, fling or tap snaps the day count to an entry of periodsValues. The D-pad steps
 * between entries by writing RightData.periodDays.
 */
package tv.zaltato.android.v2.ui.right.services

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent

import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat

import java.util.ArrayList

import kotlin.jvm.JvmOverloads
import kotlin.math.abs
import kotlin.math.ceil

import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.common.PointerDrawable
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.ui.right.RightFormControl
import tv.zaltato.android.v2.utils.V2Helper

/**
 * Observer callbacks only reach this view between registerObserver in onAttachedToWindow and
 * unregisterObserver in onDetachedFromWindow.
 */
class ServicesSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RightFormControl(context, attrs, defStyleAttr), RightData.Observer {
    companion object {
        /**
         * Milliseconds of period animation per day of change, later clamped to 100..300 ms; for
         * example, 28 to 84 days gives 56 * 5 = 280 ms.
         */
        private const val PERIOD_DURATION = 5L
        private const val DAYS_PER_WEEK = 7
    }

    private val color = ContextCompat.getColor(context, R.color.colorAccent)
    /**
     * Treated as ascending: the clamping, findSideValues and the tick layout all take first() as
     * the minimum and last() as the maximum, and an empty array makes first()/last() throw.
     */
    private val periodsValues: IntArray = RightData.periodsValues
    /**
     * Has no values until the period setter calls setIntValues; each frame goes through the
     * periodLen setter, so clamping, the weeks text and the pointer position update every frame.
     */
    private val mPeriodAnimator: ValueAnimator = ValueAnimator().apply {
        addUpdateListener { periodLen = it.animatedValue as Int }
    }

    private val mPointer: PointerDrawable = PointerDrawable(context, color)
    private var mPeriodLen: Int = 0
    private var mDivisionDay = 0f
    private var mDivisionWeek = 0f

    private val mPaintLight = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        typeface = Typefaces.getTypefase(true, 2)
    }

    private var textPacketName = ""
    private val textUah: String = context.resources.getString(R.string.uah_short)
    private val textDiscount: String = context.resources.getString(R.string.service_form_discount_1)
    private val textDiscountDay: String = context.resources.getString(R.string.service_form_discount_2)

    /**
     * Runs 0 to 1; the fraction is turned into displayed numbers by the priceFraction setter.
     */
    private var mPriceAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        addUpdateListener { priceFraction = it.animatedValue as Float }
    }

    private var mPriceFraction = 0f

    /**
     * mTextPrice and mTextDiscountValue are what is drawn now; the From/To fields are the
     * endpoints of the running price animation.
     */
    private var mTextPrice = 0
    private var mTextPriceFrom = 0
    private var mTextPriceTo = 0

    private var mTextDiscountValue = 0
    private var mTextDiscountValueFrom = 0
    private var mTextDiscountValueTo = 0


    /**
     * Cancelling first leaves mTextPrice at its mid-animation value, so the new tween starts from
     * what is on screen rather than jumping. The price is divided by 100 with integer division, so
     * 12999 becomes 129. When the view is not visible, fraction 1 shows the target at once.
     */
    override fun onChangePrice(price: Int, discount: Int) {
        mPriceAnimator.cancel()
        mTextPriceFrom = mTextPrice
        mTextPriceTo = price / 100

        mTextDiscountValueFrom = mTextDiscountValue
        mTextDiscountValueTo = discount

        if (V2Helper.checkVisibility(this)) {
            mPriceAnimator.start()
        } else {
            priceFraction = 1f
        }
    }

    override fun onChangePeriodDays(value: Int) {
        period = value
    }

    /**
     * A null packet keeps the previous title.
     */
    override fun onChangePrimaryPacket(value: MeData.PrimaryPacket?, miniPacketAvailable: ArrayList<MeData.MiniPacket>, miniPacketSelected: ArrayList<MeData.MiniPacket>) {
        value?.let {
            textPacketName = resources.getString(R.string.service_slider_title, it.channelKit.getName())
        }
    }

    private var mTextPacketLen: String = ""

    /**
     * Only reacts when the value differs from mPeriodLen, then clamps it into [first, last]. Weeks
     * are rounded up: 30 days gives ceil(30 / 7) = 5 weeks, which feeds both the header text and
     * the pointer label.
     */
    private var periodLen: Int
        get() = mPeriodLen
        set(value) {
            var days: Int = value

            if (mPeriodLen != days) {
                days = when {
                    days < periodsValues.first() -> periodsValues.first()
                    days > periodsValues.last() -> periodsValues.last()
                    else -> days
                }

                mPeriodLen = days

                val numWeeks: Int = ceil((mPeriodLen.toFloat() / DAYS_PER_WEEK).toDouble()).toInt()
                mTextPacketLen = "$numWeeks ${context.getString(R.string.service_slider_title2_week_10)}"

                setPointerBounds(mPeriodLen)
                mPointer.setValue(numWeeks.toString())

                invalidate()
            }
        }

    /**
     * Linear interpolation rounded up; for example, a price going from 100 to 151 at fraction 0.5
     * gives 125.5, which is shown as 126.
     */
    private var priceFraction: Float
        get() = mPriceFraction
        set(value) {
            mPriceFraction = value

            mTextDiscountValue = ceil(mTextDiscountValueFrom + (mTextDiscountValueTo - mTextDiscountValueFrom) * value).toInt()
            mTextPrice = ceil(mTextPriceFrom + (mTextPriceTo - mTextPriceFrom) * value).toInt()
            invalidate()
        }

    /**
     * The pointer's elevation follows the focus fraction and is only pushed when the value
     * actually changes.
     */
    override var mFocusedFraction: Float
        get() = super.mFocusedFraction
        set(value) {
            if (super.mFocusedFraction != value) {
                mPointer.elevation = value
            }
            super.mFocusedFraction = value
        }

    internal var text: String = ""
        set(value) {
            field = value
            requestLayout()
        }

    /**
     * Calls the observer methods directly with RightData's current state, so the view shows it
     * without waiting for a change; the period call goes through the period setter, which writes
     * RightData.periodDays back.
     */
    override fun onAttachedToWindow() {
        RightData.registerObserver(this)
        onChangePrimaryPacket(RightData.primaryPacket, RightData.getMiniPacketAvailable(), RightData.getMiniPacketSelected())
        onChangePeriodDays(RightData.periodDays)
        val priceDiscount = RightData.priceDiscount
        onChangePrice(priceDiscount.first, priceDiscount.second)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        RightData.unregisterObserver(this)
        super.onDetachedFromWindow()
    }

    /**
     * The header baseline is mTextHeight20, week labels sit 30dp lower, and the price (left) and
     * discount (right) share the bottom edge as their baseline.
     */
    override fun onDraw(canvas: Canvas) {
        mPaint.textSize = 20 * mDp
        mPaint.color = 0xFFFFFFFF.toInt()
        mPaint.alpha = 0.7.times(255).toInt()

        canvas.drawText(textPacketName, mPadding, mTextHeight20, mPaint)
        canvas.drawText(mTextPacketLen, width - mPadding - mPaint.measureText(mTextPacketLen), mTextHeight20, mPaint)


        mPaint.textSize = 16 * mDp

        var y = mTextHeight20 + 30 * mDp + mTextHeight16 / 2

        periodsValues.forEach {
            // Labels are whole weeks by integer division (30 days gives "4"), right-aligned to
            // that entry's day position.
            val label = (it / DAYS_PER_WEEK).toString()
            canvas.drawText(label, mPadding + it * mDivisionDay - mPaint.measureText(label), y, mPaint)
        }

        // At rest, the discount is shown only if its value is nonzero. During an animation it
        // fades in when starting from 0 and fades out when ending at 0; for example, fraction 0.25
        // from 0 to 10 gives alpha 63.
        mPaint.alpha = (255 * when {
            priceFraction <= 0 || priceFraction >= 1 -> when {
                mTextDiscountValue == 0 -> 0f
                else -> 1f
            }
            mTextDiscountValueFrom == 0 && mTextDiscountValueTo == 0 -> 0f
            mTextDiscountValueFrom == 0 -> priceFraction
            mTextDiscountValueTo == 0 -> 1 - priceFraction
            else -> 1f
        }).toInt()

        // The discount is built right to left: x starts at the right edge minus the suffix, and
        // each piece steps further left by its width, with 4dp gaps.
        if (mPaint.alpha > 0) {
            mPaintLight.alpha = mPaint.alpha
            var x = width - mPadding - mPaint.measureText(textDiscountDay)
            canvas.drawText(textDiscountDay, x, height.toFloat(), mPaint)
            mPaintLight.textSize = 28 * mDp
            x -= 4 * mDp + mPaintLight.measureText("%")
            canvas.drawText("%", x, height.toFloat(), mPaintLight)
            mPaintLight.textSize = 34 * mDp
            // Mid-animation, the number's width is interpolated between the old and new digit
            // strings, so the text slides smoothly instead of jumping when the digit count
            // changes.
            x -= when {
                priceFraction <= 0 || priceFraction >= 1 -> mPaintLight.measureText(mTextDiscountValue.toString())
                else -> {
                    val widthFrom = mPaintLight.measureText(mTextDiscountValueFrom.toString())
                    val widthTo = mPaintLight.measureText(mTextDiscountValueTo.toString())
                    widthFrom + (widthTo - widthFrom) * priceFraction
                }
            }
            canvas.drawText(mTextDiscountValue.toString(), x, height.toFloat(), mPaintLight)
            x -= 4 * mDp + mPaint.measureText(textDiscount)
            canvas.drawText(textDiscount, x, height.toFloat(), mPaint)
        }

        mPaint.color = color
        mPaint.textSize = 20 * mDp

        var x = mPadding
        canvas.drawText(mTextPrice.toString(), x, height.toFloat(), mPaint)

        // Same width interpolation as the discount, so the currency label moves smoothly while the
        // price animates.
        x += when {
            priceFraction <= 0 || priceFraction >= 1 -> mPaint.measureText(mTextPrice.toString())
            else -> {
                val widthFrom = mPaint.measureText(mTextPriceFrom.toString())
                val widthTo = mPaint.measureText(mTextPriceTo.toString())
                widthFrom + (widthTo - widthFrom) * priceFraction
            }
        }

        x += 4 * mDp
        canvas.drawText(textUah, x, height.toFloat(), mPaint)


        // The accent colour is still set from the price, so the 2dp track line and the stepped
        // bars below it use it.
        mPaint.strokeWidth = 2 * mDp

        y = mTextHeight20 + 50 * mDp

        canvas.drawLine(mPadding, y, width - mPadding, y, mPaint)

        drawRects(canvas, mPadding, mTextHeight20 + 53 * mDp)

        mPaint.color = 0xFF37474F.toInt()
        mPaint.strokeWidth = 1 * mDp
        y = mTextHeight20 + 52 * mDp

        canvas.drawLine(mPadding, y, width - mPadding, y, mPaint)

        mPaint.strokeWidth = 0f

        // One tick per whole week up to the largest entry, spaced by mDivisionWeek.
        val weeks = periodsValues.last() / DAYS_PER_WEEK

        for (i in 1..weeks) {
            x = mPadding + mDivisionWeek * i
            canvas.drawLine(x, mTextHeight20 + 49 * mDp, x, mTextHeight20 + 83 * mDp, mPaint)
        }

        mPointer.draw(canvas)
    }

    /**
     * Draws one translucent rectangle per entry, each from startX to that entry's position, so
     * they overlap into steps. The first step is 30dp high, the second 20dp, and each further step
     * 4dp lower. A stronger highlight then runs from startX to the pointer, with its height taken
     * from the step the pointer falls in.
     */
    private fun drawRects(canvas: Canvas, startX: Float, startY: Float) {
        mPaint.color = color
        mPaint.alpha = mFocusedFraction.times(0.3 * 255).toInt()

        var maxHeight: Float? = null
        var height = 30 * mDp
        var lastHeight = height
        val ptrX = mPointer.bounds.centerX().toFloat()
        var lastSize = 0

        var left: Int
        var right: Int
        periodsValues.forEachIndexed { index, value ->
            mRectF.set(startX, startY, startX + value * mDivisionDay, startY + height)
            canvas.drawRect(mRectF, mPaint)

            left = (startX + lastSize * mDivisionDay).toInt()
            right = (startX + value * mDivisionDay).toInt()

            // Interpolate the highlight height between the previous and the current step
            if (ptrX > left && ptrX <= right) {
                // For example, with the pointer halfway through the second step, lastHeight is
                // 30dp and height is 20dp, giving a 25dp highlight.
                val percent = (ptrX - left) / (right - left)
                maxHeight = lastHeight + (height - lastHeight) * percent
            }

            lastSize = value
            lastHeight = height
            height -= if (index == 0) 10 * mDp else 4 * mDp
        }

        // Stays null when the pointer is at or left of startX, so no highlight is drawn.
        maxHeight?.let {
            mPaint.alpha = (255 * (0.7 + mFocusedFraction * 0.3)).toInt()
            mRectF.set(startX, startY, ptrX, startY + it)
            canvas.drawRect(mRectF, mPaint)
        }
    }


    /**
     * Pixels per day and per week across the padded width; for example, width 1000, padding 50 and
     * last 84 give 900 / 84 ≈ 10.71 px per day and 900 / 12 = 75 px per week. They stay 0 until
     * the first size change, so drawing depends on this having run.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val last = periodsValues.last()
        mDivisionDay = (w - mPadding * 2) / last
        mDivisionWeek = (w - mPadding * 2) / (last / DAYS_PER_WEEK)
        setPointerBounds(mPeriodLen)

        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * Makes a 32dp square centred horizontally on the day position, between 16dp and 48dp below
     * the header baseline.
     */
    private fun setPointerBounds(periodLen: Int) {
        mPointer.bounds = Rect().apply {
            val ptrX: Float = mPadding + periodLen * mDivisionDay - 16 * mDp
            set(
                ptrX.toInt(),
                (mTextHeight20 + 16 * mDp).toInt(),
                (ptrX + 32 * mDp).toInt(),
                (mTextHeight20 + 48 * mDp).toInt()
            )
        }
    }

    /**
     * Moves the pointer only visually: it clamps x between the first entry's position and the
     * right padding, and shows the rounded-up week count. mPeriodLen is untouched until release.
     */
    private fun setPointerX(xPos: Int) {
        var x: Int = xPos

        when {
            x < mPadding + mDivisionDay * periodsValues.first() -> x = (mPadding + mDivisionDay * periodsValues.first()).toInt()
            x > width - mPadding -> x = (width - mPadding).toInt()
        }

        mPointer.offset((x - mPointer.bounds.centerX()).toFloat(), 0f)
        val value = getValueByX(x)
        val totalWeeks = ceil((value.toFloat() / DAYS_PER_WEEK).toDouble()).toInt()
        mPointer.setValue(totalWeeks.toString())
        invalidate()
    }

    /**
     * The inverse of the day-to-pixel mapping, rounded up to a whole day.
     */
    private fun getValueByX(x: Int): Int {
        return ceil(((x - mPadding) / mDivisionDay).toDouble()).toInt()
    }


    /**
     * Scales the HSV saturation by percent, keeping hue and value.
     */
    private fun testColor(color: Int, percent: Float): Int {
        val hsv = FloatArray(3)

        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv)

        hsv[1] *= percent

        return Color.HSVToColor(hsv)
    }

    /**
     * Parses a colour string after its first character as hex RGB. It blends each channel toward
     * white for positive percent or toward black for negative percent; for example, red 64 at 0.5
     * becomes round(191 * 0.5) + 64 = 160.
     */
    private fun shadeColor(color: String, percent: Double): Int {
        val rgb: Long = color.substring(1).toLong(16)
        val target = if (percent < 0) 0 else 255
        val amount = if (percent < 0) (0 - percent) else percent
        val red = rgb shr 16
        val green = rgb shr 8 and 0x00ff
        val blue = rgb and 0x0000ff

        return Color.rgb((Math.round(((target - red) * amount)) + red).toInt(), (Math.round(((target - green) * amount)) + green).toInt(), (Math.round(((target - blue) * amount)) + blue).toInt())
    }

    /**
     * Centre and Enter key releases are consumed without action.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {

        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> return true

            else -> return super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Steps one entry left or right by writing RightData.periodDays rather than the period setter.
     * Presses are swallowed while the period animation runs. If mPeriodLen is not exactly an
     * entry, indexOf returns -1 and the key falls through to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (mPeriodAnimator.isRunning) {
                    return true
                } else {
                    val curIndex = periodsValues.indexOf(mPeriodLen)
                    val maxIndex = periodsValues.count() - 1

                    if (curIndex >= 0 && maxIndex > curIndex) {
                        RightData.periodDays = periodsValues[curIndex + 1]
                        return true
                    }
                }
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (mPeriodAnimator.isRunning) {
                    return true
                } else {
                    val curIndex = periodsValues.indexOf(mPeriodLen)
                    val maxIndex = periodsValues.count() - 1

                    if (curIndex in 1..maxIndex) {
                        RightData.periodDays = periodsValues[curIndex - 1]
                        return true
                    }
                }
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Animates from the current length to the new one when visible; otherwise it jumps directly.
     * Either way, the value is stored in RightData.periodDays.
     */
    private var period: Int
        get() = mPeriodLen
        set(value) {
            mPeriodAnimator.cancel()

            if (V2Helper.checkVisibility(this)) {
                mPeriodAnimator.setIntValues(mPeriodLen, value)
                mPeriodAnimator.duration = abs(value - mPeriodLen) * PERIOD_DURATION
                if (mPeriodAnimator.duration < 100) {
                    mPeriodAnimator.duration = 100
                } else if (mPeriodAnimator.duration > 300) {
                    mPeriodAnimator.duration = 300
                }
                mPeriodAnimator.start()
            } else {
                periodLen = value
            }

            RightData.periodDays = value
        }


    /**
     * The detector gets the event first. An ACTION_UP after a drag clears focus and snaps to the
     * nearer neighbouring entry, with ties going to the upper one. periodLen is set first so the
     * snap animation starts from where the pointer was released.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mDetector.onTouchEvent(event)) {
            return true
        } else if (event.action == MotionEvent.ACTION_UP && mFocused) {
            mFocused = false

            val value = getValueByX(mPointer.bounds.centerX())
            val sides = findSideValues(value)

            sides?.let {
                periodLen = value
                period = if ((value - it.first) < (it.second - value)) {
                    it.first
                } else {
                    it.second
                }

            }
        }

        return true
    }

    /**
     * Returns the adjacent pair of entries that brackets value. A value at or below the first
     * entry gives (first, first), a value above the last entry gives null, and fewer than two
     * entries also give null. With entries 7, 28 and 84, the value 40 gives (28, 84).
     */
    private fun findSideValues(value: Int): Pair<Int, Int>? {
        if (periodsValues.size > 1) {
            for (index in 0 until periodsValues.lastIndex) {
                if (index == 0 && value <= periodsValues[index]) {
                    return Pair(periodsValues[index], periodsValues[index])
                } else if (value > periodsValues[index] && value <= periodsValues[index + 1]) {
                    return Pair(periodsValues[index], periodsValues[index + 1])
                }
            }
        }

        return null
    }

    override val mDetector = GestureDetectorCompat(context, MyGestureListener())

    inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {
        private var pointerX: Float = 0f

        // Claims the gesture only if it starts within 30dp of the pointer, and remembers the
        // pointer centre so the drag is applied relative to it.
        override fun onDown(event: MotionEvent): Boolean {
            val rect = RectF(mPointer.bounds).apply {
                inset(-mDp * 30, -mDp * 30)
            }

            return when {
                rect.contains(event.x, event.y) -> {
                    pointerX = mPointer.bounds.centerX().toFloat()
                    mFocused = true
                    true
                }
                else -> false
            }
        }

        // distanceX is the previous position minus the current one, so subtracting it makes the
        // pointer follow the finger.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            return when {
                mFocused -> {
                    pointerX -= distanceX
                    setPointerX(pointerX.toInt())
                    true
                }
                else -> super.onScroll(e1, e2, distanceX, distanceY)
            }
        }


        // Snaps in the fling direction: leftward velocity picks the lower neighbour, otherwise the
        // upper one.
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            if (mFocused) {
                val value = getValueByX(mPointer.bounds.centerX())
                val sideValues = findSideValues(value)
                if (sideValues != null) {
                    periodLen = value
                    period = if (velocityX < 0) {
                        sideValues.first
                    } else {
                        sideValues.second
                    }
                }
                mFocused = false
            }

            return true
        }

        // A tap anywhere picks the nearer entry around the tapped position and animates from the
        // current period, since periodLen is not preset here.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val value = getValueByX(e.x.toInt())
            val sideValues = findSideValues(value)

            if (sideValues != null) {

                period = if ((value - sideValues.first) < (sideValues.second - value)) {
                    sideValues.first
                } else {
                    sideValues.second
                }
            }

            mFocused = false
            return true
        }
    }
}
