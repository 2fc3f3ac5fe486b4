/*
 * Draws a horizontal slider whose value moves over the ascending step values in durations.
 * Position maps to value through a power curve, so (value / max)^curveExponent is the fraction of
 * the track. setValue changes the value from outside, while touch input goes through
 * setDurationValue, which clamps to the first and last step. D-pad keys, flings and touch release
 * go through moveFocus and stopFor to pick the next, previous or nearest step. onSizeChanged must
 * run before drawing, because it fixes the track ends, the label baseline and the pointer outline
 * that onDraw shifts under the thumb and the packet marker.
 */
package tv.zaltato.android.ui.right.services

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import util.MatrixHelper
import kotlin.math.pow
import kotlin.math.roundToInt
import tv.zaltato.android.R
import appcore.AppConfig
import servicespage.MeasureUnit as DurationUnit

/**
 * Slider selecting a duration among stepped values.
 */
class ServicesSlider(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val accentColor: Int
    private val accentBackgroundColor: Int
    private val backgroundColor: Int
    private val textColor: Int
    private val paint: Paint

    /**
     * Inset of 16dp at both ends of the track, so a thumb label centred on the first or last step
     * still has room to draw.
     */
    private val padding: Float = context.resources.displayMetrics.density * 16
    private val textBounds = Rect()

    /**
     * Expected in ascending order, because the first entry becomes the minimum and the last the
     * maximum; an empty array sets both to 1.
     */
    var durations: IntArray = intArrayOf()
        set(value) {
            field = value
            maxDuration = value.lastOrNull() ?: 1
            minDuration = value.firstOrNull() ?: 1
            // Only a value above the new maximum is pulled back here, and only when the array has
            // entries.
            if (value.isNotEmpty() && maxDuration < this.value) {
                setDurationValue(maxDuration.toFloat())
            }
            invalidate()
        }

    /**
     * Extra marker position in the same units as durations; 0 or less hides it in onDraw.
     */
    var packetDays = 0
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * With WEEK, onDraw divides every label by 7, so a step of 28 is shown as 4.
     */
    var durationUnit = DurationUnit.WEEK

    private val barRect = RectF()
    private val pointerPath = Path()
    private val transformedPointerPath = Path()
    private var textBaseline = 0f
    private var labelWidth = 0f

    private var minDuration: Int = 0
    private var maxDuration: Int = 0

    private var value: Float = 0f
    /**
     * Exponent of the position curve; it is used by valueToPosition and inverted by
     * positionToValue.
     */
    private val curveExponent = AppConfig.values.range.exponent

    /** How focused the UI is.
     * @see focusAnimator
     */
    private var focusFraction: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    /** Animator for [focusFraction]. */
    private val focusAnimator: ValueAnimator = ValueAnimator().apply {
        addUpdateListener {
            focusFraction = it.animatedValue as Float
        }
        duration = 150
    }
    /** Whether the UI is focused. */
    private var focused = false // true -> focus; false -> blur
        set(value) {
            if (field != value) {
                focusAnimator.cancel()
                field = value
                val newVal = if (value) 1f else 0f
                if (newVal != focusFraction) {
                    focusAnimator.setFloatValues(focusFraction, newVal)
                    focusAnimator.start()
                }
            }
        }

    /**
     * Every frame passes through setDurationValue, so animated values are clamped to the step
     * range like touch input.
     */
    private val valueAnimator: ValueAnimator = ValueAnimator().apply {
        addUpdateListener {
            setDurationValue(it.animatedValue as Float)
        }
    }
    private var trackStart: Float = 0f
    private var trackEnd: Float = 0f

    var onValueChange: ((Int) -> Unit)? = null

    init {
        accentColor = TypedValue().also { context.theme.resolveAttribute(R.attr.colorAccent, it, true) }.data
        accentBackgroundColor = TypedValue().also { context.theme.resolveAttribute(R.attr.themeAccentBackground, it, true) }.data
        backgroundColor = TypedValue().also { context.theme.resolveAttribute(R.attr.themeBg800, it, true) }.data
        textColor = TypedValue().also { context.theme.resolveAttribute(R.attr.colorText, it, true) }.data
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
            textSize = 14f * context.resources.displayMetrics.density
        }
        value = AppConfig.values.range.initialValue

        trackStart = padding
        // width is still 0 during construction, so trackEnd is negative until onSizeChanged sets
        // the real ends.
        trackEnd = width - padding
        isFocusable = true
    }

    /** Set slider value */
    fun setValue(v: Int) {
        // Animates from the current value to v over the animator's default duration instead of
        // jumping; each frame is clamped.
        val value = v.toFloat()
        if (value != this.value) {
            valueAnimator.cancel()
            valueAnimator.setFloatValues(this.value, value)
            valueAnimator.start()
        }
    }
    /** Set slider value */
    private fun setDurationValue(durationValue: Float) {
        // Clamps to [minDuration, maxDuration]; with steps 7..28, an input of 40 becomes 28 and 3
        // becomes 7.
        val value = when {
            durationValue < minDuration -> minDuration.toFloat()
            durationValue > maxDuration -> maxDuration.toFloat()
            else -> durationValue
        }
        // NaN fails both comparisons above and would pass through unclamped, for example from 0/0
        // in positionToValue when the track has no length.
        if (value != this.value && !value.isNaN()) {
            this.value = value
            invalidate()
        }
    }

    /** Convert position on the slider to the value */
    private fun positionToValue(position: Float): Float {
        // Inverse of valueToPosition. With trackStart 48, trackEnd 1032, exponent 2 and max 28,
        // x=294 gives step 0.25, sqrt 0.5, value 14. The result is not clamped to minDuration
        // here.
        return when {
            position < trackStart -> minDuration.toFloat()
            position > trackEnd -> maxDuration.toFloat()
            else -> {
                val step = (position - trackStart) / (trackEnd - trackStart) // [0..1]
                step.pow(1.0f / curveExponent) * maxDuration.toFloat()
            }
        }
    }

    fun valueToPosition(value: Float): Float {
        // Value 0 lands on trackStart and maxDuration on trackEnd; with the numbers above, 14
        // gives 48 + 984 * 0.25 = 294.
        return trackStart + (trackEnd - trackStart) * (value / maxDuration).pow(curveExponent)
    }

    /**
     * Return the new value when moving in the given [direction] from step [i],
     * -1 if that direction has no stop, or null if the current value is not at step [i].
     */
    private fun stopFor(direction: Int, i: Int): Float? {
        // Step i spans from the previous entry (or 0 for the first) to durations[i].
        val durStart = (if (i > 0) durations[i-1] else 0).toFloat()
        val durEnd = durations[i].toFloat()
        val value = value
        return when {
            // With steps [7, 14, 28] and value 10, step 1 matches: RIGHT gives 14, LEFT gives 7,
            // and UP gives 7 because 3 < 4.
            value < durEnd && value > durStart -> when(direction) {
                View.FOCUS_RIGHT -> durEnd
                View.FOCUS_LEFT -> if (durStart == 0f) durEnd else durStart
                View.FOCUS_UP -> {
                    val diffStart = value - durStart
                    val diffEnd = durEnd - value
                    if (diffStart < diffEnd) durStart else durEnd
                }
                else -> -1f
            }
            value == durStart -> when (direction) {
                View.FOCUS_RIGHT -> durEnd
                View.FOCUS_LEFT -> if (i > 1) durations[i-2].toFloat() else -1f
                View.FOCUS_UP -> durStart
                else -> -1f
            }
            value == durEnd -> when (direction) {
                // On the last step, RIGHT returns the current value, which moveFocus reports as no
                // movement.
                View.FOCUS_RIGHT -> if (i < durations.lastIndex) durations[i+1].toFloat() else durEnd
                // On the first step, LEFT stays put instead of going to 0.
                View.FOCUS_LEFT -> if (durStart == 0f) durEnd else durStart
                View.FOCUS_UP -> durEnd
                else -> -1f
            }
            else -> null
        }
    }

    /**
     * @param direction one of the [View] focus finding constants:
     * FOCUS_LEFT, FOCUS_RIGHT, FOCUS_UP
     * @return true if a stop different from the current value was found; false otherwise
     */
    fun moveFocus(direction: Int): Boolean {
        var newValue = -1f
        // Takes the first step whose range holds the value; entries that return null are skipped.
        for (i in durations.indices) {
            newValue = stopFor(direction, i) ?: continue
            break
        }
        // -1 means no stop, so the key is left unhandled and focus can leave the view.
        if (newValue > 0) {
            if (onValueChange == null) {
                valueAnimator.setFloatValues(value, newValue)
                valueAnimator.start()
            } else {
                // With a listener set, the view does not move itself; it only reports the rounded
                // target.
                onValueChange!!.invoke(newValue.roundToInt())
            }
            // The animator has only just started, so value is still the old one; this is true
            // exactly when the target differs.
            return value != newValue
        }
        return false

    }

    override fun onDraw(canvas: Canvas) {
        val middle = height / 2.0f
        val screen = if (durationUnit == DurationUnit.WEEK) 7 else 1

        // Text alpha runs from 50% unfocused to 70% focused, and the accent from 50% to 100%.
        val argbTextActive = Color.argb((Color.alpha(textColor) * (focusFraction * 0.2f + 0.5f)).toInt(),
                Color.red(textColor), Color.green(textColor), Color.blue(textColor))
        val argbAccentActive = Color.argb((Color.alpha(accentColor) * (focusFraction * 0.5f + 0.5f)).toInt(),
                Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor))
        val posValue = valueToPosition(value)

        // Paint the stripes and ticks
        paint.color = accentColor
        paint.strokeWidth = 2 * context.resources.displayMetrics.density
        canvas.drawLine(trackStart, middle, trackEnd, middle, paint)
        paint.strokeWidth = context.resources.displayMetrics.density

        val yzero = middle + 2 * context.resources.displayMetrics.density
        // yzero sits just below the track line; the space under it is cut into durations.size + 1
        // bands, one per step.
        val barH = (yzero / (durations.size + 1))
        paint.color = Color.argb((Color.alpha(argbAccentActive) * 0.3f).toInt(),
                Color.red(argbAccentActive), Color.green(argbAccentActive), Color.blue(argbAccentActive))

        barRect.set(trackStart, yzero, trackEnd, height.toFloat())
        var curval = 0f
        // Each step draws a translucent bar from trackStart to its end, one band shorter than the
        // one before, so the overlaps form a staircase.
        for (i in durations.indices) {
            val durStart = if (i > 0) durations[i-1] else 0
            val durEnd = durations[i]
            if (value <= durEnd && value > durStart) {
                // Within the matching step, the highlight bottom moves one band as the value
                // crosses the step. With steps [7, 14] and value 10, it sits 4/7 of a band below
                // that bar's bottom.
                curval = barRect.bottom + (1 - (value - durStart) / (durEnd - durStart)) * barH
            }
            barRect.right = valueToPosition(durEnd.toFloat())
            canvas.drawRect(barRect, paint)
            barRect.bottom -= barH
        }
        barRect.bottom = curval
        barRect.right = valueToPosition(value)
        paint.color = argbAccentActive
        canvas.drawRect(barRect, paint)

        // Paint the captions
        paint.color = backgroundColor
        for (position in durations) {
            val x = valueToPosition(position.toFloat())

            // Text label with guiding lines at the bottom
            val text = "${position/screen}"
            paint.color = argbTextActive
            canvas.drawText(text, x - paint.measureText(text) / 2f, textBaseline, paint)
            // Ticks
            paint.color = backgroundColor
            // Ticks are drawn in the background colour from just above the track to the bottom
            // edge, cutting gaps through the bars.
            canvas.drawLine(x, middle - paint.strokeWidth, x, height.toFloat(), paint)
        }
        // Packet duration
        if (packetDays > 0) {
            paint.color = backgroundColor
            val x = valueToPosition(packetDays.toFloat())
            // The pointer outline is built at x 0, so shifting by x - labelWidth / 2 centres its
            // tip on x.
            pointerPath.transform(MatrixHelper.translationMatrix(x - labelWidth / 2f, 0f),
                    transformedPointerPath)
            canvas.drawPath(transformedPointerPath, paint)
            paint.color = Color.argb(
                    (Color.alpha(textColor) * 0.5f).toInt(),
                    Color.red(textColor), Color.green(textColor), Color.blue(textColor))
            val text = "${packetDays/screen}"
            canvas.drawText(text, x - paint.measureText(text) / 2f, textBaseline, paint)
        }
        // Thumb
        paint.color = accentBackgroundColor
        pointerPath.transform(MatrixHelper.translationMatrix(posValue - labelWidth / 2f, 0f),
                transformedPointerPath)
        canvas.drawPath(transformedPointerPath, paint)
        paint.color = Color.argb((Color.alpha(textColor) * (focusFraction * 0.3f + 0.7f)).toInt(),
                Color.red(textColor), Color.green(textColor), Color.blue(textColor))
        // The thumb label is rounded, because an animated or dragged value lies between steps; 10
        // days in WEEK mode shows 1.
        val text = "${(value/screen).roundToInt()}"
        canvas.drawText(text, posValue - paint.measureText(text) / 2f, textBaseline, paint)
    }

    //
    // Focusable-related methods
    //

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Drives the focus animation, which brightens text and accent in onDraw.
        focused = gainFocus
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            // Only the first press moves; auto-repeats are consumed, so holding a key does not
            // leave the view.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (event.repeatCount == 0) moveFocus(View.FOCUS_LEFT) else true
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (event.repeatCount == 0) moveFocus(View.FOCUS_RIGHT) else true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        trackStart = padding
        trackEnd = w - trackStart

        // Outline: a box labelWidth wide with 4dp rounded corners from y 0 to pend, and a
        // 4dp-half-width triangle pointing down to the track at middle.
        pointerPath.reset()
        val middle = h / 2f
        val pstart = 0f
        val phalf = 4 * context.resources.displayMetrics.density

        // "9999" sets the label box width, so labels up to four digits fit.
        paint.getTextBounds("9999", 0, 4, textBounds)
        // Centres the text vertically in the box above pend: (pend + text height) / 2.
        textBaseline = (middle - pstart - phalf + textBounds.height()) / 2
        labelWidth = pstart + textBounds.width()
        val pmiddle = pstart + labelWidth / 2f
        // Bottom edge of the label box, above the pointer tip
        val pend = middle - phalf

        barRect.set(pstart, pstart, pstart + phalf, pstart + phalf)
        pointerPath.arcTo(barRect, 180f, 90f, true)
        barRect.set(pstart + labelWidth - phalf, pstart, pstart + labelWidth, pstart + phalf)
        pointerPath.arcTo(barRect, 270f, 90f, false)
        barRect.set(pstart + labelWidth - phalf, pend - phalf, pstart + labelWidth, pend)
        pointerPath.arcTo(barRect, 0f, 90f, false)
        pointerPath.lineTo(pmiddle + phalf, pend)
        pointerPath.lineTo(pmiddle, middle)
        pointerPath.lineTo(pmiddle - phalf, pend)
        barRect.set(pstart, pend - phalf, pstart + phalf, pend)
        pointerPath.arcTo(barRect, 90f, 90f, false)
        pointerPath.close()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            // Touch drives the same focus highlight as D-pad focus for as long as the finger is
            // down.
            MotionEvent.ACTION_DOWN -> focused = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> focused = false
        }

        if (gestureDetector.onTouchEvent(e)) {
            return true
        }

        // A release not taken as a fling snaps to the nearest step.
        if (e.action == MotionEvent.ACTION_UP) {
            moveFocus(View.FOCUS_UP)
        }

        return true
    }

    private val gestureDetector: GestureDetector =
            GestureDetector(context, SliderGestureListener()).apply {
        setIsLongpressEnabled(false)
    }

    inner class SliderGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            valueAnimator.cancel()
            // A touch moves the value straight to the touched point and stops any running
            // animation.
            setDurationValue(positionToValue(e.x))
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, vX: Float, vY: Float): Boolean {
            // A fling moves one step in the horizontal direction of its velocity.
            moveFocus(if (vX > 0) View.FOCUS_RIGHT else View.FOCUS_LEFT)
            return true
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distX: Float, distY: Float): Boolean {
            // Dragging follows the current finger x, clamped by setDurationValue.
            setDurationValue(positionToValue(e2.x))
            return true
        }
    }

    companion object {
        const val NO_INDEX = 0
    }
}
