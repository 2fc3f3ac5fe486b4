/*
 * Draws an amount picker with two rows and handles its touch and D-pad input. The upper row is a
 * scale of 100 dashes whose pointer shows sliderValue. The lower row picks one of five
 * multipliers, and the upper scale's maximum is that multiplier times 100. Account updates from
 * MeData (observed while attached), key presses and GestureDetector callbacks change sliderValue
 * or animate the fractional cost; each change becomes a pixel position (valuePoint) that onDraw
 * renders. mFocusIndex decides which row keys and drags act on, and onDraw fills the hit rects
 * that the gesture listener tests, so touches before the first draw miss both rows.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent

import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

import me.zaltato.android.classes.ZaltatoMeProfile

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.common.PointerDrawable
import tv.zaltato.android.v2.ui.right.RightFormControl

class BalancePaySlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RightFormControl(context, attrs, defStyleAttr), MeData.Observer {

    private val colorAccent = ContextCompat.getColor(context, R.color.colorAccent)
    /**
     * Opaque white, used for the cost track line and its ticks.
     */
    private val colorWhiteHighlight = 0xFFFFFFFF.toInt()
    /**
     * White with partial alpha, used for dashes left of the lacking amount and for the scale
     * labels.
     */
    private val colorWhite = 0xB2FFFFFF.toInt()
    private val colorDivider = 0xFF37474F.toInt()

    /**
     * Bubble drawn over the upper scale showing sliderValue; its width is kept in step with cost
     * by setPointerWidth.
     */
    private val mPointer = PointerDrawable(context, colorAccent)
    /**
     * Marker drawn above the cost track, centred on the interpolated multiplier.
     */
    private val mPointerCost = PointerDrawable(context, colorAccent).apply {
        setMode(2)
        setSize(mDp * 20, mDp * 10)
    }

    /**
     * 0 selects the amount row and 1 selects the cost row; key handling and dragging branch on it.
     */
    private var mFocusIndex = 0
    /**
     * These two fractions run 0..1 and light up their rows; each setter also copies the value into
     * its pointer's elevation.
     */
    private var mFocusFractionCost: Float = 0f
    private var mFocusFractionValue: Float = 0f
    private val text: String = resources.getString(R.string.right_balance_title)
    private val mTextScale: String = context.getString(R.string.right_balance_scale)

    /**
     * These are reused on every draw; rectFValue, rectFScale and rectFCost are refilled there and
     * serve as touch hit areas.
     */
    private val rect = Rect()
    private val rectF = RectF()
    private val rectFValue = RectF()
    private val rectFScale = RectF()
    private val rectFCost = RectF()

    /**
     * Cross-fades the rows: the amount row gets the animated value and the cost row gets one minus
     * it, so the pair always sums to 1 while it runs.
     */
    private val mMyFocusAnimator = ValueAnimator().apply {
        addUpdateListener {
            setMFocusFractionValue(it.animatedValue as Float)
            setMFocusFractionCost(1 - mFocusFractionValue)
            invalidate()
        }
    }

    private val sliderAnimator = ValueAnimator().apply {
        addUpdateListener {
            setValuePoint(it.animatedValue as Float)
        }
    }

    /**
     * X pixel of the amount pointer's centre, which is 24dp plus 3dp per unit of sliderValue
     * divided by the multiplier.
     */
    private var valuePoint = 0f

    /**
     * Equal values are ignored, anything up to 10 becomes 10, and anything above 10 is capped at
     * multiplier×100. For example, with multiplier 1 (max 100), 150 is stored as 100 and 5 as 10.
     */
    var sliderValue: Int = 0
        private set(newValue) {
            if (newValue != field) {
                field = if (newValue > 10)
                    min(newValue, (getCostValue() * 100).toInt())
                else
                    10
            }
        }

    /**
     * Lacking amount from the account (moneyLack integer-divided by 100); it tints the scale and
     * is drawn as a badge.
     */
    private var mLackValue = 0

    private val costValues = arrayOf(1, 2, 4, 8, 16)
    /**
     * Tick x positions, refilled on each drawCostTimeLine call.
     */
    private val costX: FloatArray = FloatArray(costValues.size) { 0f }
    /**
     * Each animation frame goes through setCost, so intermediate fractional costs produce
     * interpolated maxima and pointer widths.
     */
    private val costAnimator = ValueAnimator().apply {
        addUpdateListener {
            setCost(it.animatedValue as Float)
        }
    }

    private var pointerWidth: Float = mDp

    /**
     * The fractions are only animated while the control is focused; otherwise only the index
     * changes.
     */
    private fun setMFocusIndex(value: Int) {
        if (value != mFocusIndex) {
            mFocusIndex = value
            if (mFocused) {
                mMyFocusAnimator.cancel()
                mMyFocusAnimator.setFloatValues(mFocusFractionValue, if (value == 0) 1f else 0f)
                mMyFocusAnimator.start()
            }
        }
    }

    private fun setMFocusFractionCost(value: Float) {
        if (value != mFocusFractionCost) {
            mFocusFractionCost = value
            mPointerCost.elevation = value
        }
    }

    private fun setMFocusFractionValue(value: Float) {
        if (value != mFocusFractionValue) {
            mFocusFractionValue = value
            mPointer.elevation = value
        }
    }

    /**
     * Routes the parent's focus fraction to whichever row is selected. When it drops to 0 from a
     * positive value, selection returns to the amount row so the next focus starts there.
     */
    override var mFocusedFraction: Float
        get() = super.mFocusedFraction
        set(value) {
            val old = super.mFocusedFraction
            super.mFocusedFraction = value
            if (mFocusIndex == 0) setMFocusFractionValue(value) else setMFocusFractionCost(value)
            if (value == 0f && old > 0)
                setMFocusIndex(0)
            invalidate()
        }

    /**
     * postInvalidate lets this run from animator callbacks and redraw on the next frame.
     */
    private fun setValuePoint(value: Float) {
        if (value != valuePoint) {
            valuePoint = value
            postInvalidate()
        }
    }

    /**
     * Fractional index into costValues, kept within 0..lastIndex by setCost.
     */
    private var cost = 0f

    /**
     * This has to come after cost, costValues, mPointer and pointerWidth, since Kotlin initialises
     * in declaration order and setCost uses all of them. Because cost starts at 0f, setCost(0f)
     * here would be skipped by the equality check.
     */
    init {
        setCost(1f)
    }

    override val mDetector = GestureDetectorCompat(context, MyGestureListener())

    /**
     * Height stays fixed at 32dp; only the width follows the digits of the maximum.
     */
    private fun setPointerWidth(value: Float) {
        if (pointerWidth != value) {
            pointerWidth = value
            mPointer.setSize(value, 32 * mDp)
        }
    }

    /**
     * Clamps the index, then clamps sliderValue to the new maximum and places the pointer
     * immediately, without animation. For example, cost 2.5 gives multiplier 6 and max 600, so
     * sliderValue 300 sits at 24+3×50 = 174dp, and a value equal to the max snaps to 324dp.
     */
    private fun setCost(newValue: Float) {
        if (newValue != cost) {
            cost = if (newValue < 0) 0F else if (newValue < costValues.size - 1) newValue else (costValues.size - 1).toFloat()
            val costValue = getCostValue()
            if (sliderValue > costValue * 100)
                sliderValue = (costValue * 100).toInt()

            setValuePoint(if ((costValue * 100).toInt() == sliderValue) (24 + 300) * mDp else (24 + 3 * (sliderValue / getCostValue(cost))) * mDp)

            val index = cost.toInt()
            // Matches the 14dp text size drawPointer uses, so the measured widths fit the bubble
            // text.
            mPaint.textSize = 14 * mDp
            // The pointer width grows with the digits of the scale maximum. Up to index 2 it fits
            // three digits, and between 3 and 4 it widens from three to four, in
            // step with the fractional cost.
            when (index) {
                0 -> {
                    val maxL = mPaint.measureText("000")
                    val extra = (mPaint.measureText("000") - maxL) * (cost - index)
                    setPointerWidth(maxL + extra + 16 * mDp)
                }
                1, 2 -> setPointerWidth((mPaint.measureText("000") + 16 * mDp))
                3 -> {
                    val maxL = mPaint.measureText("000")
                    val extra = (mPaint.measureText("0000") - maxL) * (cost - index)
                    setPointerWidth(maxL + extra + 16 * mDp)
                }
                4 -> setPointerWidth((mPaint.measureText("0000") + 16 * mDp))
            }
            postInvalidate()
        }
    }

    override fun onMeProfileChanged(profile: ZaltatoMeProfile) {
        super.onMeProfileChanged(profile)
    }

    /**
     * Example: moneyLack 30000 gives lack 300, which sits at 3.0, 1.5, 0.75, 0.375 and 0.1875 of
     * the five maxima. The multiplier 8 (index 3) is closest to half, so the max becomes 800. Ties
     * keep the lower index because of the strict comparison.
     */
    override fun onBillAccountChange(bAccount: MeData.BillAccount) {
        mLackValue = bAccount.moneyLack / 100

        // Pick the scale on which the lacking amount lands closest to the middle
        var minDiff = Float.MAX_VALUE
        var costInx = 0
        costValues.forEachIndexed { index, scale ->
            val diff = abs(mLackValue / (scale * 100f) - 0.5f)
            if (diff < minDiff)  {
                minDiff = diff
                costInx = index
            }
        }

        setCost(costInx.toFloat())

        // Below 10, the stored lastPayAmount string is parsed and divided by 100, and a missing or
        // unparsable value yields 10. Otherwise the amount is rounded up, so 1234 becomes 13. The
        // setter then clamps the result to 10..max.
        sliderValue = if (mLackValue < 10) {
            val lastValue = AppSingleton.getPreference().getString("lastPayAmount", null)
            try {
                lastValue?.replace(".", ",", false)?.toInt()?.div(100) ?: 10
            } catch (e: Exception) {
                10
            }
        } else
            ceil(bAccount.moneyLack / 100f).toInt()
        updateSliderPoint()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        MeData.registerObserver(this)
        // Pulls the current account right away so the view is set up without waiting for the first
        // callback.
        onBillAccountChange(MeData.billAccount)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        MeData.unregisterObserver(this)
    }

    /**
     * Layout from the top: title, then the amount scale 48dp under the title baseline, then the
     * cost track 40dp below that. Drawing also refreshes the touch hit rects.
     */
    override fun onDraw(canvas: Canvas) {
        val lineRect = mTextHeight20 + 48 * mDp

        mPaint.color = Color.WHITE
        mPaint.textSize = mDp * 20F
        mPaint.alpha = 178
        canvas.drawText(text, mPadding, mTextHeight20, mPaint)

        drawTimeLine(canvas, lineRect)
        drawCostTimeLine(canvas, lineRect + 40 * mDp)
        super.onDraw(canvas)
    }

    /**
     * The track spans 160..324dp. Its line goes from alpha 64 to 128 and from 1dp to 2dp wide as
     * the row gains focus.
     */
    private fun drawCostTimeLine(canvas: Canvas, lineTop: Float) {
        val xStart = 160 * mDp
        val xEnd = 324 * mDp

        val lineY = lineTop + mDp
        mPaint.color = colorWhiteHighlight
        mPaint.alpha = (64 + 64 * mFocusFractionCost).toInt()
        mPaint.strokeWidth = (1 + 1 * mFocusFractionCost) * mDp
        canvas.drawLine(xStart, lineY, xEnd, lineY, mPaint)

        mPaint.strokeWidth = mDp

        mPaint.textSize = 20 * mDp
        val textCost = "$mTextScale${getCostValue().toInt()}"
        canvas.drawText(textCost, 24 * mDp, mTextHeight20 + lineY, mPaint)

        // Ticks are placed linearly by multiplier value, not by index. Step is 164dp/15, giving x
        // of about 160, 170.9, 192.7, 236.5 and 324dp.
        val step = (xEnd - xStart) / (costValues.last() - costValues[0])

        var cross = lineY
        costValues.forEachIndexed { anIndex, aCost ->
            costX[anIndex] = xStart + (aCost - costValues[0]) * step
            // The tick nearest the current cost is drawn opaque; tick lengths grow from 10dp to
            // 26dp by index.
            mPaint.alpha = if (anIndex == cost.roundToInt()) 255 else (64 + 64 * mFocusFractionCost).toInt()
            cross = lineY + mDp * (4 * anIndex + 10)
            canvas.drawLine(costX[anIndex], lineY + 2 * mDp, costX[anIndex], cross, mPaint)
        }
        // The 10dp offset is half the marker's 20dp width, centring it on the interpolated
        // multiplier.
        mPointerCost.setCoords(xStart + step * (getCostValue() - costValues[0]) - 10 * mDp, lineTop - 5 * mDp)
        mPointerCost.draw(canvas)
        // After the loop, cross holds the bottom of the longest (last) tick, so the hit area
        // covers every tick.
        rectFCost.set(xStart, lineY, xEnd, cross)
    }

    /**
     * Draws 100 dashes, each 2dp long, every 3dp from 24dp, covering 300dp.
     */
    private fun drawTimeLine(canvas: Canvas, lineTop: Float) {
        val maxValue = 300 * mDp
        val xStart = 24 * mDp
        val lineY = lineTop + mDp

        // Tap area for jumping the value, 32dp above and below the line.
        rectFScale.set(xStart, lineY - 32 * mDp, xStart + maxValue, lineY + 32 * mDp)

        var x = xStart

        mPaint.strokeWidth = mDp * 2F

        // Dashes left of the lacking amount are white and the rest are accent. For example, lack
        // 300 with multiplier 8 puts the boundary at 24+3×37.5 = 136.5dp. When lack reaches the
        // max, the boundary moves to the view width and every dash is white.
        val xLim = if (mLackValue < getCostValue() * 100) (24 + 3 * (mLackValue / getCostValue())) * mDp else width.toFloat()

        for (i in 0..99) {
            mPaint.color = if (x < xLim) colorWhite else colorAccent
            mPaint.alpha = (255 * (0.7f + 0.3f * mFocusFractionValue)).toInt()
            canvas.drawLine(x, lineY, x + 2 * mDp, lineY, mPaint)
            x += 3 * mDp
        }

        mPaint.color = colorDivider
        mPaint.strokeWidth = mDp
        canvas.drawLine(xStart, lineY + 2 * mDp, 24 * mDp + maxValue, lineY + 2 * mDp, mPaint)
        mPaint.strokeWidth = 0f

        drawPointer(canvas, "$sliderValue", lineY - 34 * mDp)

        mPaint.color = colorDivider
        // Ten dividers every 30dp from 54dp to 324dp, one for each 10 dashes.
        x = xStart + 30 * mDp

        for (i in 0..9) {
            mPaint.strokeWidth = mDp
            canvas.drawLine(x, lineY - mDp, x, lineY + 31 * mDp, mPaint)
            mPaint.strokeWidth = 2 * mDp
            x += 30 * mDp
        }
    }

    /**
     * Interpolates linearly between neighbouring multipliers; for example, c = 1.5 gives
     * 2+(4−2)×0.5 = 3. At the last index the next value is itself, so 4.0 gives 16. c must lie in
     * 0..lastIndex or the array index falls outside costValues.
     */
    private fun getCostValue(c: Float = cost): Float {
        val lastInx = c.toInt()
        val lastC = costValues[lastInx]
        val nextInx = if (lastInx < costValues.size - 1) lastInx + 1 else lastInx
        val nextC = costValues[nextInx]
        return lastC + (nextC - lastC) * (c - lastInx)
    }

    /**
     * Draws the 0 and max end labels, centred on the scale ends. It also draws a rounded badge at
     * the lacking amount when that lies in 10..max−1.
     */
    private fun drawPointer(canvas: Canvas, value: String, y: Float = 0f) {
        val leftCorner = valuePoint - pointerWidth / 2
        mPaint.textSize = mDp * 14f

        mPaint.color = colorWhite
        mPaint.alpha = 128

        val max = (getCostValue() * 100).toInt()
        canvas.drawText("0", 24 * mDp - mPaint.measureText("0") / 2, y + 14 * mDp + mTextHeight14 / 2, mPaint)
        canvas.drawText("$max", 24 * mDp + 300 * mDp - mPaint.measureText("$max") / 2, y + 14 * mDp + mTextHeight14 / 2, mPaint)

        if (mLackValue in 10..(max - 1)) {
            // Show lack
            val lackX =(24 + 3 * (mLackValue / getCostValue())) * mDp - mPaint.measureText("$mLackValue") / 2
            val lackY = y + 14 * mDp + mTextHeight14 / 2
            mPaint.getTextBounds("$mLackValue", 0, "$mLackValue".length, rect)
            rectF.set(rect)
            rectF.offset(lackX, lackY)
            rectF.inset(-8 * mDp, -6 * mDp)
            mPaint.color = colorDivider
            canvas.drawRoundRect(rectF, 4 * mDp, 4 * mDp, mPaint)
            mPaint.color = colorWhite
            mPaint.alpha = 128
            canvas.drawText("$mLackValue", lackX, lackY, mPaint)
        }
        rectFValue.set(leftCorner, y, leftCorner + pointerWidth, y + 32 * mDp)
        // The hit area is the pointer box grown by 16dp on each side, which makes the pointer
        // easier to grab.
        rectFValue.inset(-mDp * 16, -mDp * 16)
        mPointer.setCoords(leftCorner, y)
        mPointer.setValue(value)
        mPointer.draw(canvas)
    }

    /**
     * A sliderValue still at 0 means no account data has set it, so it starts at the minimum of
     * 10.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (sliderValue == 0) {
            sliderValue = 10
            updateSliderPoint()
        }
    }

    /**
     * Snapping to exactly 324dp at the max matters because the max is truncated. For example,
     * multiplier 2.555 gives max 255, and the formula would put that at 24+299.4dp, short of the
     * scale end.
     */
    private fun updateSliderPoint() {
        val newPoint = if (sliderValue == (getCostValue() * 100).toInt())
            (24 + 300) * mDp
        else
            (24 + 3 * (sliderValue / getCostValue(cost))) * mDp
        animateValue(newPoint)
    }

    private fun animateCost(value: Float) {
        if (cost == value) {
            postInvalidate()
            return
        }
        costAnimator.cancel()
        costAnimator.setFloatValues(cost, value)
        costAnimator.start()
    }

    /**
     * Duration scales as 350ms per full 300dp of travel. A 30dp move (35ms) jumps directly, while
     * a 150dp move animates over 175ms.
     */
    private fun animateValue(point: Float) {
        if (valuePoint == point) {
            postInvalidate()
            return
        }
        sliderAnimator.cancel()
        val duration = 350 * (abs(valuePoint - point) / (300 * mDp))
        if (duration < 50) {
            setValuePoint(point)
        } else {
            sliderAnimator.setFloatValues(valuePoint, point)
            sliderAnimator.duration = if (duration < 50) 50L else duration.toLong()
            sliderAnimator.start()
        }
    }

    /**
     * Amount at the start of a left/right press; onKeyUp compares it to decide whether to consume
     * the release.
     */
    private var sliderValueWhenDown = 0

    /**
     * Up and down switch rows and are consumed only when the row actually changes. Left and right
     * step the amount by the whole part of the multiplier, and the setter clamps the result to
     * 10..max. At either end the key falls through to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (mFocusIndex == 1) {
                    setMFocusIndex(0)
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (mFocusIndex == 0) {
                    setMFocusIndex(1)
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (mFocusIndex == 0) {
                    if (event.repeatCount == 0) {
                        sliderValueWhenDown = sliderValue
                    }
                    if (sliderValue > 10) {
                        sliderValue -= getCostValue().toInt()
                        updateSliderPoint()
                        return true
                    }
                } else if (event.repeatCount == 0 && cost > 0) {
                    if (!costAnimator.isRunning) animateCost(cost.toInt() - 1f)
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (mFocusIndex == 0) {
                    if (event.repeatCount == 0) {
                        sliderValueWhenDown = sliderValue
                    }
                    if (sliderValue < getCostValue() * 100) {
                        sliderValue += getCostValue().toInt()
                        updateSliderPoint()
                        return true
                    }
                } else if (event.repeatCount == 0 && cost < costValues.lastIndex) {
                    if (!costAnimator.isRunning) animateCost(cost.toInt() + 1f)
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Releases are swallowed on the amount row only if the press changed the value;
                // otherwise the parent handles them.
                if (mFocusIndex != 1 && sliderValueWhenDown != sliderValue)
                    return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (mFocusIndex != 1 && sliderValueWhenDown != sliderValue)
                    return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // An ACTION_UP that the detector does not consume clears focus. Returning true keeps the
        // view receiving the rest of the gesture.
        if (mDetector.onTouchEvent(event))
            return true
        if (event.action == MotionEvent.ACTION_UP && mFocused)
            mFocused = false
        return true
    }

    /**
     * Inverts the pointer position formula using the whole-index multiplier rather than the
     * interpolated one. For example, x = 174dp at cost 2 (multiplier 4) gives 150/3×4 = 200.
     */
    private fun getValueByPoint(point: Float) = (point - 24 * mDp) / mDp / 3 * costValues[cost.toInt()]

    inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Selects a row only if the touch hits its rect, leaving focus unchanged otherwise.
         * Returning true lets the detector go on to report scroll and tap events.
         */
        override fun onDown(event: MotionEvent): Boolean {
            val x = event.x
            val y = event.y

            if (rectFValue.contains(x, y)){
                setMFocusIndex(0)
                mFocused = true
            } else if (rectFCost.contains(x, y)) {
                setMFocusIndex(1)
                mFocused = true
            }

            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            if (mFocused) {
                if (mFocusIndex == 0) {
                    // distanceX is the previous x minus the current x, so subtracting it makes the
                    // pointer follow the finger.
                    val newPointer = valuePoint - distanceX
                    val newValue = getValueByPoint(newPointer).roundToInt()
                    // Past either end the value is pinned and the pointer animates to that end.
                    // Inside the range it tracks the finger directly.
                    if (newValue <= 10) {
                        sliderValue = 10
                        updateSliderPoint()
                    } else if (newValue > getCostValue() * 100) {
                        sliderValue = (getCostValue() * 100).toInt()
                        updateSliderPoint()
                    } else {
                        sliderValue = newValue
                        setValuePoint(newPointer)
                    }
                } else if (mFocusIndex == 1) {
                    // Each drag moves the cost one step in the drag direction. Clearing mFocused
                    // stops later scroll events in the same drag from stepping again.
                    if (distanceX < 0) {
                        if (cost < costValues.lastIndex) {
                            animateCost(cost.toInt() + 1f)
                            mFocused = false
                        }
                    } else if (cost > 0) {
                        animateCost(cost.toInt() - 1f)
                        mFocused = false
                    }
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        /**
         * A tap on the scale away from the pointer jumps the value to the tapped x, and the setter
         * clamps it. A tap on the pointer focuses in onDown, so here it only clears focus.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (!mFocused) {
                if (rectFScale.contains(e.x, e.y)) {
                    sliderValue = getValueByPoint(e.x).roundToInt()
                    updateSliderPoint()
                }
            } else {
                mFocused = false
            }
            return true
        }
    }
}
