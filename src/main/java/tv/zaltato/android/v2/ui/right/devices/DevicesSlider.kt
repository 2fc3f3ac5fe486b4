/*
 * Renders and edits a weekly schedule made of seven day toggles, a switch and a time range counted
 * in steps from 0 to 96, drawn as a segmented line with a two-handle pointer. Focus moves among
 * three zones held in mFocusIndex (0 days, 1 pointer, 2 switch), driven by D-pad keys in onKeyDown
 * and by the gesture listener plus onTouchEvent for touch. Entering time mode animates
 * mModeFraction toward 1, which slides the days and switch off to the left and splits the line
 * into 24 segments so the handles can be moved. Day toggles, the time setters and user switch
 * toggles each end in updateTimeBlock, which rebuilds mTimeBlock and notifies listener; setStates
 * loads values from outside.
 */
package tv.zaltato.android.v2.ui.right.devices

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import java.text.DateFormatSymbols
import kotlin.math.ceil
import kotlin.math.roundToInt
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.v2.data.Devices
import tv.zaltato.android.v2.ui.right.RightFormControl
import tv.zaltato.android.v2.utils.V2Helper

/**
 * The suppression covers the deprecated String.capitalize calls in init.
 */
@Suppress("DEPRECATION")
class DevicesSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RightFormControl(context, attrs, defStyleAttr) {
    /**
     * Gap between neighbouring line segments and between day cells, twice mDp; every width
     * calculation subtracts (count - 1) of these.
     */
    private val mDivider = mDp * 2
    private val mColorAccent = ContextCompat.getColor(context, R.color.colorAccent)
    /**
     * Vertical position of the range line, computed in onSizeChanged; the setter copies it into
     * the pointer so the handles are drawn on the same line.
     */
    private var mCenterY = 0f
        set(value) {
            field = value
            mPointer.mCenterY = value
        }
    /**
     * Resized in onSizeChanged to one day cell wide and 40 * mDp tall.
     */
    private val mDayRect = Rect()
    private val mTextTitle = context.getString(R.string.right_devices_title)

    /**
     * Gaining focus with no zone selected opens the day zone on the first day. Losing focus leaves
     * time mode, and setting mFocusIndex to -1 lets its setter tear down whichever zone was
     * active.
     */
    override var mFocused: Boolean
        get() = super.mFocused
        set(value) {
            if (super.mFocused != value) {
                super.mFocused = value
                if (!value) mModeTime = false
                if (value) {
                    if (mFocusIndex < 0) setFocus(0, 1)
                } else {
                    mFocusIndex = -1
                }
            }
        }
    /**
     * While the pointer zone is active, the pointer's elevation tracks the focus fraction,
     * reaching 3 * mDp at 1.
     */
    override var mFocusedFraction: Float
        get() = super.mFocusedFraction
        set(value) {
            if (mFocusIndex == 1) mPointer.elevation = mDp * 3 * value
            super.mFocusedFraction = value
        }
    /**
     * Goes from 0 (day mode) to 1 (time mode). The dash length is the track width divided by 7 +
     * 17 * fraction, minus 2 * mDp. For example, at 1 a 960 px track gives 960 / 24 - 2 * mDp per
     * dash.
     */
    private var mModeFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                mPathLineEffect = DashPathEffect(floatArrayOf((width - mPadding * 2) / (7f + 17f * mModeFraction) - mDp * 2, mDp * 2), mDp)
                mPointer.mPointerFraction = value
                invalidate()
            }
        }
    /**
     * Cancels a running transition and restarts it from the current mModeFraction, so reversing
     * halfway does not jump. When the view is not visible, the fraction is set directly.
     */
    private var mModeTime: Boolean = false
        set(value) {
            if (field != value) {
                mModeAnimator.cancel()
                field = value
                if (V2Helper.checkVisibility(this)) {
                    mModeAnimator.setFloatValues(mModeFraction, if (value) 1f else 0f)
                    mModeAnimator.start()
                } else
                    mModeFraction = if (value) 1f else 0f
            }
        }
    /**
     * Draws the two handles; its mFocusIndex picks the active handle (0 from, 1 to, -1 none).
     */
    private val mPointer = DevicesSliderPointer(context, mColorAccent)
    /**
     * The callback redraws this view whenever the switch drawable asks for it.
     */
    private val mSwitch = DeviceSliderSwitch(context, mColorAccent) { invalidate() }
    /**
     * Drives mModeFraction; the fraction's setter does the redraw.
     */
    private val mModeAnimator = ValueAnimator().apply { addUpdateListener { mModeFraction = it.animatedValue as Float } }
    private var mPathLineEffect: DashPathEffect? = null

    /**
     * Ties one day drawable to two animators, one for focus and one for the checked state. Each
     * setter starts from the drawable's current fraction, so quick repeated toggles reverse
     * smoothly.
     */
    inner class Day(val drawable: DeviceSliderDay) {
        var focused: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    mFocusAnimator.cancel()
                    if (V2Helper.checkVisibility(this@DevicesSlider)) {
                        mFocusAnimator.setFloatValues(drawable.mFocusFraction, if (value) 1f else 0f)
                        mFocusAnimator.start()
                    } else
                        drawable.mFocusFraction = if (value) 1f else 0f
                }
            }
        /**
         * A real change also calls updateTimeBlock, so the listener hears about each day toggle on
         * its own.
         */
        var state: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    mCheckAnimator.cancel()
                    if (V2Helper.checkVisibility(this@DevicesSlider)) {
                        mCheckAnimator.setFloatValues(drawable.mCheckedFraction, if (value) 1f else 0f)
                        mCheckAnimator.start()
                    } else
                        drawable.mCheckedFraction = if (value) 1f else 0f
                    updateTimeBlock()
                }
            }
        private val mFocusAnimator = ValueAnimator().apply { addUpdateListener { drawable.mFocusFraction = it.animatedValue as Float; invalidate() } }
        private val mCheckAnimator = ValueAnimator().apply { addUpdateListener { drawable.mCheckedFraction = it.animatedValue as Float; invalidate() } }
    }
    /**
     * Seven days, index 0 is Monday after init; the mask bit i maps to mDays[i].
     */
    private val mDays = Array(7) {
        Day(DeviceSliderDay(context, mColorAccent))
    }
    /**
     * Shared 0-to-1 animator for the pointer highlight. Each use adds one update listener that
     * captures its start values. Callers cancel it first; Android's cancel then fires
     * onAnimationEnd, which removes the previous listener, so only the newest interpolation moves
     * the pointer.
     */
    private val mMyFocusAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) { removeAllUpdateListeners() }
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {}
        })
    }

    init {
        // Week starts on Monday; shortWeekdays is indexed from Sunday = 1
        val days = DateFormatSymbols(AppSingleton.getLocale()).shortWeekdays
        // Calendar indexes Monday to Saturday as 2 to 7 and Sunday as 1, so slots 0 to 5 take
        // indexes 2 to 7 and slot 6 takes index 1.
        mDays[0].drawable.text = days[2].capitalize()
        mDays[1].drawable.text = days[3].capitalize()
        mDays[2].drawable.text = days[4].capitalize()
        mDays[3].drawable.text = days[5].capitalize()
        mDays[4].drawable.text = days[6].capitalize()
        mDays[5].drawable.text = days[7].capitalize()
        mDays[6].drawable.text = days[1].capitalize()
    }

    /**
     * Moves the focused flag from the old day to the new one. Out-of-range values such as -1 only
     * clear the old day.
     */
    private var mFocusDayIndex = -1
        set(value) {
            if (value != field) {
                if (field >= 0 && mDays.size > field) mDays[field].focused = false
                field = value
                if (field >= 0 && mDays.size > field) mDays[field].focused = true
            }
        }
    /**
     * Tears down the zone being left before storing the new index. Leaving 0 clears the day focus,
     * leaving 1 animates both handle fractions and the elevation back to 0, and leaving 2
     * unfocuses the switch. Assigning the current value does nothing.
     */
    private var mFocusIndex = -1
        set(value) {
            if (value != field) {
                when (field) {
                    0 -> mFocusDayIndex = -1
                    1 -> {
                        mMyFocusAnimator.cancel()
                        val fromStart = mPointer.mFocusFractionFrom
                        val toStart = mPointer.mFocusFractionTo
                        val elevStart = mPointer.elevation
                        // Interpolates from the captured start values to 0, so cancelling a
                        // half-finished focus animation fades out from where it stopped.
                        mMyFocusAnimator.addUpdateListener { animator ->
                            mPointer.mFocusFractionFrom = fromStart + (0f - fromStart) * (animator.animatedValue as Float)
                            mPointer.mFocusFractionTo = toStart + (0f - toStart) * (animator.animatedValue as Float)
                            mPointer.elevation = elevStart + (0f - elevStart) * (animator.animatedValue as Float)
                            invalidate()
                        }
                        mPointer.mFocusIndex = -1
                        mMyFocusAnimator.start()
                    }
                    2 -> mSwitch.mFocus = false
                }
                field = value
            }
        }



    /**
     * Sets the zone (its setter tears down the old one), then activates the new zone. Indexes
     * outside 0 to 2 only clear focus.
     */
    fun setFocus(index: Int, direction: Int) {
        mFocusIndex = index
        when (index) {
                0 -> {
                    // Direction 2 enters the day row at the last day, as when moving up from the
                    // pointer; any other direction enters at the first day.
                    mFocusDayIndex = if (direction == 2) mDays.lastIndex else 0
                }
            1 -> {
                mMyFocusAnimator.cancel()
                val fromStart = mPointer.mFocusFractionFrom
                val toStart = mPointer.mFocusFractionTo
                val elevStart = mPointer.elevation
                // Lights both handles (fractions to 1) and lifts the elevation toward 3, starting
                // from the current values.
                mMyFocusAnimator.addUpdateListener { animator ->
                    mPointer.mFocusFractionFrom = fromStart + (1f - fromStart) * (animator.animatedValue as Float)
                    mPointer.mFocusFractionTo = toStart + (1f - toStart) * (animator.animatedValue as Float)
                    mPointer.elevation = elevStart + (3f - elevStart) * (animator.animatedValue as Float)
                    invalidate()
                }
                // Handle 0, the from handle, becomes active.
                mPointer.mFocusIndex = 0
                mMyFocusAnimator.start()
            }
            2 -> mSwitch.mFocus = true
            else -> {}
        }
    }

    // Bit i is set when day i (Monday first) is enabled
    var mDaysMask: Byte = 0
        set(value) {
            field = value
            for (i in 0..6) {
                // The infix `and` binds tighter than `>`, so this tests whether bit i is set.
                mDays[i].state = (1 shl i) and value.toInt() > 0
            }
        }
        get() {
            // Only bits 0 to 6 are ever set, so the Byte stays positive (at most 127).
            var mask: Byte = 0
            for (i in 0..6) {
                if (mDays[i].state) mask = (mask.toInt() or (1 shl i)).toByte()
            }
            return mask
        }
    /**
     * Clamped to 0..96 independently of mTimeTo, so from may end up after to; onDraw treats that
     * order as a range that wraps past the end. Every assignment notifies the listener.
     */
    var mTimeFrom = 0
        set(value) {
            field = when {
                value < 0 -> 0
                value > 96 -> 96
                else -> value
            }
            updateTimeBlock()
        }
    /**
     * Clamped to 0..96 like mTimeFrom; each assignment also rebuilds the block and notifies.
     */
    var mTimeTo: Int = 96
        set(value) {
            field = when {
                value < 0 -> 0
                value > 96 -> 96
                else -> value
            }
            updateTimeBlock()
        }

    override fun onDraw(canvas: Canvas) {
        mPaint.setColor(Color.WHITE)
        mPaint.alpha = (255 * 0.7f).toInt()
        mPaint.textSize = mDp * 20
        canvas.drawText(mTextTitle, mPadding, mTextHeight20, mPaint)
        mPaint.strokeWidth = 2 * mDp
        // The segment count truncates 7 + 17 * fraction. For example, a fraction of 0.5 gives
        // 15.5, so 15 segments are drawn.
        val count = (7f + 17f * mModeFraction).toInt()
        val width = (getWidth() - (2 * mPadding) - (count - 1) * mDivider) / count
        var left = mPadding
        // Handle positions are offsets from the track start, which is why mPadding is added to
        // them before comparing with left.
        val position = mPointer.getPositions()
        for (i in 0 until count) {
            if (mModeFraction > 0) {
                // Colour for segments outside the selection, computed from mModeFraction, accent
                // and white.
                val color = V2Helper.getColorDiff(mModeFraction, mColorAccent, Color.WHITE)
                when {
                    // Equal ends mean an empty selection, so every segment gets the outside
                    // colour.
                    position.first == position.second -> {
                        mPaint.setColor(color)
                        canvas.drawLine(left, mCenterY, left + width, mCenterY, mPaint)
                    }
                    // Normal order. A segment fully between the handles (with one divider of slack
                    // at the end) is accent. A segment holding the start or end handle is split at
                    // the handle. Anything else uses the outside colour.
                    position.first < position.second -> {
                        if (
                                position.first + mPadding <= left && left + width <= position.second + mPadding + mDivider
                        ) {
                            mPaint.setColor(mColorAccent)
                            canvas.drawLine(left, mCenterY, left + width, mCenterY, mPaint)
                        }
                        else if (position.first + mPadding > left && position.first + mPadding < left + width) {
                            mPaint.setColor(color)
                            canvas.drawLine(left, mCenterY, position.first + mPadding, mCenterY, mPaint)
                            mPaint.setColor(mColorAccent)
                            canvas.drawLine(position.first + mPadding, mCenterY, left + width, mCenterY, mPaint)
                        }
                        else if (position.second + mPadding > left && position.second + mPadding < left + width) {
                            mPaint.setColor(mColorAccent)
                            canvas.drawLine(left, mCenterY, position.second + mPadding, mCenterY, mPaint)
                            mPaint.setColor(color)
                            canvas.drawLine(position.second + mPadding, mCenterY, left + width, mCenterY, mPaint)
                        }
                        else {
                            mPaint.setColor(color)
                            canvas.drawLine(left, mCenterY, left + width, mCenterY, mPaint)
                        }
                    }
                    else -> {
                        // Reversed order (from after to). The part between to and from is the
                        // outside colour and the rest is accent, so the selection wraps across the
                        // end of the track.
                        if (position.second + mPadding <= left && left + width <= position.first + mPadding + mDivider) {
                            mPaint.setColor(color)
                            canvas.drawLine(left, mCenterY, left + width, mCenterY, mPaint)
                        }
                        else if (position.second + mPadding > left && position.second + mPadding < left + width) {
                            mPaint.setColor(mColorAccent)
                            canvas.drawLine(left, mCenterY, position.second + mPadding, mCenterY, mPaint)
                            mPaint.setColor(color)
                            canvas.drawLine(position.second + mPadding, mCenterY, left + width, mCenterY, mPaint)
                        }
                        else if (position.first + mPadding > left && position.first + mPadding < left + width) {
                            mPaint.setColor(color)
                            canvas.drawLine(left, mCenterY, position.first + mPadding, mCenterY, mPaint)
                            mPaint.setColor(mColorAccent)
                            canvas.drawLine(position.first + mPadding, mCenterY, left + width, mCenterY, mPaint)
                        }
                        else {
                            mPaint.setColor(mColorAccent)
                            canvas.drawLine(left, mCenterY, left + width, mCenterY, mPaint)
                        }
                    }
                }
            }
            else {
                // In day mode the whole line is accent.
                mPaint.setColor(mColorAccent)
                canvas.drawLine(left, mCenterY, left + width, mCenterY, mPaint)
            }
            left += (width + mDivider)
        }
        // Puts the stroke width back to 0 before the day and pointer drawables draw.
        mPaint.strokeWidth = 0f

        // Days and switch are drawn only until time mode is fully in. They use fixed 7-cell
        // widths, and the days slide left at twice the width times the fraction while the switch
        // slides at once that.
        if (mModeFraction < 1) {
            val width = (getWidth() - (2 * mPadding) - (7 - 1) * mDivider) / 7f
            left = mPadding - getWidth() * mModeFraction * 2
            mRectF.set(mPadding, mCenterY - mDp * 40, getWidth() - mPadding, getHeight().toFloat())
            // Clipping applies only while sliding, keeping the moving content inside the padded
            // area from 40 * mDp above the line down to the bottom.
            if (mModeFraction > 0) {
                canvas.save()
                canvas.clipRect(mRectF)
            }
            val top = mCenterY - mDp * 40
            for (day in mDays) {
                day.drawable.offset(left, top)
                day.drawable.draw(canvas)
                left += (width + mDivider)
            }
            mSwitch.offset(mPadding - getWidth() * mModeFraction, mCenterY + mDp * 20)
            mSwitch.draw(canvas)
            if (mModeFraction > 0) canvas.restore()
        }
        // Drawn last so the handles sit over the line and the day cells.
        mPointer.draw(canvas)
    }

    /**
     * In time mode, Back leaves time mode when released (its press is swallowed in onKeyDown).
     * Center and Enter are consumed on release because their action runs on press.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (mModeTime) {
                    mModeTime = false
                    true
                } else super.onKeyUp(keyCode, event)
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> true
            else -> super.onKeyUp(keyCode, event)
        }
    }

    /**
     * In time mode, left and right nudge the active handle's time by one step (the setters clamp
     * to 0..96); otherwise the keys move between zones.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (mModeTime) {
                    if (mPointer.mFocusIndex == 0) mTimeFrom--
                    else mTimeTo--
                    setPointerPositions()
                    invalidate()
                    return true
                }
                when (mFocusIndex) {
                    0 -> {
                        // On the first day, a fresh press returns false so focus can leave the
                        // view. A held, repeating press stays on the first day.
                        if (event.repeatCount == 0 && mFocusDayIndex <= 0) return false
                        if (mFocusDayIndex > 0) mFocusDayIndex--
                        return true
                    }
                    1 -> {
                        // The switch sits left of the pointer; the direction argument has no
                        // effect for zone 2.
                        setFocus(2, 2)
                        return true
                    }
                    else -> return super.onKeyDown(keyCode, event)
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (mModeTime) {
                    if (mPointer.mFocusIndex == 0)
                        mTimeFrom++
                    else
                        mTimeTo++
                    setPointerPositions()
                    invalidate()
                    return true
                }
                when (mFocusIndex) {
                    0 -> {
                        // Mirrors the left case: a fresh press on the last day lets focus leave,
                        // while a repeat stays.
                        if (event.repeatCount == 0 && mFocusDayIndex >= mDays.lastIndex) return false
                        if (mFocusDayIndex < mDays.lastIndex) mFocusDayIndex++
                        return true
                    }
                    2 -> {
                        setFocus(1, 0)
                        return true
                    }
                    else -> return super.onKeyDown(keyCode, event)
                }
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (mModeTime) {
                    // Up moves the active handle from to back to from; on the from handle it falls
                    // through to the parent.
                    if (mPointer.mFocusIndex == 1) {
                        changeFocusPointer(false)
                        mPointer.mFocusIndex = 0
                        return true
                    }
                    return super.onKeyDown(keyCode, event)
                }
                when (mFocusIndex) {
                    1 -> {
                        // Up from the pointer enters the days at the last day; up from the switch
                        // enters at the first day.
                        setFocus(0, 2)
                        return true
                    }
                    2 -> {
                        setFocus(0, 0)
                        return true
                    }
                    else -> return super.onKeyDown(keyCode, event)
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (mModeTime) {
                    // Down switches the active handle from from to to.
                    if (mPointer.mFocusIndex == 0) {
                        changeFocusPointer(true)
                        mPointer.mFocusIndex = 1
                        return true
                    }
                    return super.onKeyDown(keyCode, event)
                }
                return if (mFocusIndex == 0) {
                    // Days 4 to 6 (Friday to Sunday) lie above the pointer and go down to it;
                    // earlier days go down to the switch.
                    if (mFocusDayIndex > 3)
                        setFocus(1, 1)
                    else
                        setFocus(2, 1)
                    true
                } else super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_BACK -> {
                // Back is swallowed on press in time mode so that onKeyUp can leave time mode.
                if (mModeTime) {
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                // handled below
            }
            else -> return super.onKeyDown(keyCode, event)
        }
        // Only Center and Enter reach this point, because every other branch returns. Repeats are
        // ignored, so holding the key toggles once.
        if (event.repeatCount == 0) {
            when (mFocusIndex) {
                // The zone is assumed to have a valid day index here, as setFocus and the arrow
                // keys keep one while zone 0 is active.
                0 -> mDays[mFocusDayIndex].state = !mDays[mFocusDayIndex].state
                1 -> {
                    // Entering time mode always starts with the from handle active.
                    if (!mModeTime) mPointer.mFocusIndex = 0
                    mModeTime = !mModeTime
                }
                2 -> {
                    mSwitch.mChecked = !mSwitch.mChecked
                    updateTimeBlock()
                }
            }
        }
        return true
    }

    /**
     * True moves the highlight from the from handle to the to handle, false moves it back.
     * Elevation is left unchanged.
     */
    private fun changeFocusPointer(state: Boolean) {
        mMyFocusAnimator.cancel()
        val fromStart = mPointer.mFocusFractionFrom
        val fromEnd = if (state) 0f else 1f
        val toStart = mPointer.mFocusFractionTo
        val toEnd = if (state) 1f else 0f
        mMyFocusAnimator.addUpdateListener { animator ->
            mPointer.mFocusFractionFrom = fromStart + (fromEnd - fromStart) * (animator.animatedValue as Float)
            mPointer.mFocusFractionTo = toStart + (toEnd - toStart) * (animator.animatedValue as Float)
            invalidate()
        }
        mMyFocusAnimator.start()
    }

    /**
     * False fades both handles and the elevation to 0. True lifts the elevation to 3 and lights
     * both handles for type 0, only from for type 1, or only to for type 2.
     */
    private fun setFocusPointer(state: Boolean, type: Int = 0) {
        mMyFocusAnimator.cancel()
        val fromStart = mPointer.mFocusFractionFrom
        val fromEnd = if (state && (type == 0 || type == 1)) 1f else 0f
        val toStart = mPointer.mFocusFractionTo
        val toEnd = if (state && (type == 0 || type == 2)) 1f else 0f
        val elevStart = mPointer.elevation
        val elevEnd = if (state) 3f else 0f
        mMyFocusAnimator.addUpdateListener { animator ->
            mPointer.mFocusFractionFrom = fromStart + (fromEnd - fromStart) * (animator.animatedValue as Float)
            mPointer.mFocusFractionTo = toStart + (toEnd - toStart) * (animator.animatedValue as Float)
            mPointer.elevation = elevStart + (elevEnd - elevStart) * (animator.animatedValue as Float)
            invalidate()
        }
        mMyFocusAnimator.start()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Centres the line between the title height and the bottom. For example, h = 200 and
        // mTextHeight20 = 40 gives 120.
        mCenterY = mTextHeight20 + (h - mTextHeight20) / 2f
        val width: Float = (w - (2 * mPadding) - (7 - 1) * mDivider) / 7f
        mDayRect.set(0, 0, width.roundToInt(), (40 * mDp).toInt())
        mDays.forEach { it.drawable.setWidth(width) }
        // Rebuilt here because the dash length depends on the new width.
        mPathLineEffect = DashPathEffect(floatArrayOf((w - (2 * mPadding)) / (7f + 17f * mModeFraction) - mDp * 2, mDp * 2), mDp)
        mPointer.mWidth = 60 * mDp
        // The pointer spans the padded width and the full height.
        mPointer.setBounds(mPadding.toInt(), 0, (w - mPadding).toInt(), h)
        super.onSizeChanged(w, h, oldw, oldh)
        // Handle positions depend on the new width, so they are recomputed after each resize.
        setPointerPositions()
    }

    /**
     * Turns the stored times into handle offsets and labels, snapping the handles to exact steps.
     */
    private fun setPointerPositions() {
        mPointer.mPositions = Pair(getXByTime(mTimeFrom), getXByTime(mTimeTo))
        mPointer.mText = Pair(getStringByTime(mTimeFrom), getStringByTime(mTimeTo))
    }

    /**
     * Latest block built by updateTimeBlock or passed to setStates; starts with no days and the
     * full 0..96 range.
     */
    internal var mTimeBlock = Devices.Device.TimeBlock(0, 0, 96)
    /**
     * Reads the mask from the day states and sends it to the listener along with the current
     * switch state.
     */
    private fun updateTimeBlock() {
        mTimeBlock = Devices.Device.TimeBlock(mDaysMask, mTimeFrom, mTimeTo)
        listener?.onChange(mTimeBlock, mSwitch.mChecked)
    }


    /**
     * Linear map onto the padded track. For example, a 960 px track and time 32 give 960 / 96 * 32
     * = 320.
     */
    private fun getXByTime(time: Int): Float {
        return (width - mPadding * 2) / 96f * time
    }

    /**
     * Inverse of getXByTime, rounding up. For example, x = 321 on a 960 px track gives ceil(32.1)
     * = 33, so an offset between steps lands on the later step.
     */
    private fun getTimeByX(x: Float): Int {
        return ceil(x / ((width - mPadding * 2) / 96f)).toInt()
    }

    // Time is counted in 15-minute steps, 96 per day
    private fun getStringByTime(time: Int): String {
        // For example, 37 gives hours 9 and minutes (37 - 36) * 15 = 15, so "09:15"; 96 gives
        // "24:00".
        val hours = time / 4
        val minutes = (time - hours * 4) * 15
        return String.format("%02d:%02d", hours, minutes)
    }

    /**
     * Touch input reaches the gesture listener through onTouchEvent.
     */
    override val mDetector = GestureDetectorCompat(context, MyGestureListener())

    inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {
        // Returning true claims the gesture, so the scroll and tap callbacks and the release
        // handling in onTouchEvent work on the zone chosen here.
        override fun onDown(e: MotionEvent): Boolean {
            if (mModeTime) {
                val position = mPointer.getPositions()
                // In time mode, a touch above the line grabs the from handle and a touch below
                // grabs the to handle. The hit area runs from 16 * mDp before the handle's
                // position to 16 * mDp past its width.
                if (e.y < mCenterY) {
                    if (e.x >= position.first - 16 * mDp && e.x <= position.first + mPointer.mWidth + 16 * mDp) {
                        mFocusIndex = 1
                        setFocusPointer(true, 1)
                        return true
                    }
                }
                else {
                    if (e.x >= position.second - 16 * mDp && e.x <= position.second + mPointer.mWidth + 16 * mDp) {
                        mFocusIndex = 1
                        setFocusPointer(true, 2)
                        return true
                    }
                }
            }
            else {
                if (e.y < mCenterY) {
                    // Day cell under the finger. For example, a 700 px track and x = mPadding +
                    // 250 give 250 / 100 = 2, Wednesday. toInt truncates toward zero, so a touch
                    // just left of the padding still maps to Monday.
                    val index = ((e.x - mPadding) / ((width - mPadding * 2) / 7)).toInt()
                    if (index >= 0 && mDays.size > index) {
                        mFocusDayIndex = index
                        mFocusIndex = 0
                        mDays[mFocusDayIndex].focused = true
                        return true
                    }
                }
                else {
                    // Below the line in day mode, only a strip one handle wide at the right edge
                    // selects the pointer, and it lights both handles.
                    if (e.x >= width - mPadding - mPointer.mWidth) {
                        mFocusIndex = 1
                        setFocusPointer(true)
                        return true
                    }
                }
            }
            return super.onDown(e)
        }

        // Moves whichever handle is lit (from first) by -distanceX so it follows the finger. It
        // updates only while the new time stays within 0..96, so the handle stops at the ends.
        // Times are committed later on release in onTouchEvent.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            if (mModeTime) {
                if (mFocusIndex == 1) {
                    if (mPointer.mFocusFractionFrom > 0) {
                        val positions = mPointer.getPositions()
                        val time = getTimeByX(positions.first - distanceX)
                        if (time >= 0 && 96 >= time) {
                            mPointer.mText = Pair(getStringByTime(time), mPointer.mText.second)
                            mPointer.mPositions = Pair(positions.first - distanceX, positions.second)
                            invalidate()
                        }
                    }
                    else if (mPointer.mFocusFractionTo > 0) {
                        val positions = mPointer.getPositions()
                        val time = getTimeByX(positions.second - distanceX)
                        if (time >= 0 && 96 >= time) {
                            mPointer.mText = Pair(mPointer.mText.first, getStringByTime(time))
                            mPointer.mPositions = Pair(positions.first, positions.second - distanceX)
                            invalidate()
                        }
                    }
                    return true
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        // In day mode, a tap on a day toggles it and clears focus, and a tap on the pointer enters
        // time mode. With no zone held, a tap leaves time mode or, if it lands on the switch,
        // toggles the switch and notifies.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (mFocusIndex >= 0) {
                if (!mModeTime) {
                    if (mFocusIndex == 0) {
                        mDays[mFocusDayIndex].state = !mDays[mFocusDayIndex].state
                        mDays[mFocusDayIndex].focused = false
                        mFocusDayIndex = -1
                        mFocusIndex = -1
                        return true
                    }
                    else if (mFocusIndex == 1) {
                        setFocusPointer(false)
                        mModeTime = true
                        mFocusIndex = -1
                    }
                }
            }
            else if (mModeTime) {
                mModeTime = false
            }
            else if (mSwitch.contains(e.x, e.y)) {
                mSwitch.mChecked = !mSwitch.mChecked
                updateTimeBlock()
            }
            return super.onSingleTapUp(e)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Release handling below runs only when the detector did not consume the event.
        if (mDetector.onTouchEvent(event)) return true
        if (event.action == MotionEvent.ACTION_UP) {
            // Dropping key focus also leaves time mode and sets the zone to -1 through the
            // mFocused setter, so the branch below then does nothing.
            if (mFocused) mFocused = false
            when (mFocusIndex) {
                0 -> if (!mModeTime) {
                    mFocusDayIndex = -1
                    mFocusIndex = -1
                }
                1 -> {
                    if (!mModeTime) {
                        setFocusPointer(false)
                        mFocusIndex = -1
                    }
                    else {
                        val positions = mPointer.getPositions()
                        // Commits only the handles that moved off their step position. getTimeByX
                        // rounds up, and setPointerPositions then snaps both handles to exact
                        // steps.
                        if (positions.first != getXByTime(mTimeFrom)) mTimeFrom = getTimeByX(positions.first)
                        if (positions.second != getXByTime(mTimeTo)) mTimeTo = getTimeByX(positions.second)
                        setPointerPositions()
                        setFocusPointer(false)
                        mFocusIndex = -1
                    }
                }
            }
        }
        // Every touch event is consumed.
        return true
    }

    val childControl: Boolean
        get() = mSwitch.mChecked

    /**
     * True only while the switch zone is focused outside time mode.
     */
    val isSwitchFocus: Boolean
        get() = !mModeTime && mFocusIndex == 2

    /**
     * Each setter below calls updateTimeBlock, so the listener fires while loading (once per
     * changed day and once per time). Those calls carry the previous switch state, because the
     * switch is assigned last.
     */
    fun setStates(timeBlock: Devices.Device.TimeBlock, childControl: Boolean) {
        mTimeBlock = timeBlock
        mDaysMask = timeBlock.days
        mTimeFrom = timeBlock.from
        mTimeTo = timeBlock.to
        mSwitch.mChecked = childControl
        setPointerPositions()
        invalidate()
    }

    /**
     * Receives the rebuilt block and the switch state after each change.
     */
    interface Listener {
        fun onChange(timeBlock: Devices.Device.TimeBlock, childControl: Boolean)
    }

    /**
     * While null, changes are kept in mTimeBlock and no one is notified.
     */
    internal var listener: Listener? = null
}
