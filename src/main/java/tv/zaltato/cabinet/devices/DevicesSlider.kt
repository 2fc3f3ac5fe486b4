/*
 * A time-of-day range picker with a start knob and an end knob, whose values are minutes from 0 to
 * 1440. Closed, it shows one small knob split into two halves. A click toggles `open`, which
 * animates `openFraction`. That fraction stretches the layout to MATCH_PARENT, moves each knob to
 * its value's position on a 24-segment scale, reports progress to `onOpen` and rebuilds both
 * outline paths. D-pad keys move focus between the knobs and shift the focused one by 15 minutes.
 * A touch release snaps the focused knob to a quarter hour. Both report through `onChange`.
 */
package tv.zaltato.cabinet.devices

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import util.ColorBlend.withAlpha as blendColor
import util.colorFromAttr as resolveThemeColor
import tv.zaltato.android.R
import kotlin.math.max
import kotlin.math.roundToInt

class DevicesSlider(context: Context, attrs: AttributeSet) : View(context, attrs) {
    var onOpen: listener.OnEnterCodeListener? = null
    var onChange: listener.ValueListener? = null

    private val accentColor = context.resolveThemeColor(R.attr.themeAccentBackground)
    private val textColor = context.resolveThemeColor(R.attr.colorText)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        textSize = 12f * resources.displayMetrics.density
        strokeWidth = 2f * resources.displayMetrics.density
    }
    /**
     * Height of the digit "0" at the paint's text size. `onDraw` adds half of it to each label's
     * baseline to centre the digits vertically.
     */
    private val textHeight: Int = Rect().also { paint.getTextBounds("0", 0, 1, it) }.height()
    private val bounds = RectF()
    private val pathFrom = android.graphics.Path()
    private val pathTo = android.graphics.Path()
    /**
     * The knob size is taken from the first size the view gets in `onSizeChanged`. Zero means not
     * measured yet. Later, larger MATCH_PARENT sizes never overwrite it.
     */
    private var knobWidth: Float = 0f
    private var knobHeight: Float = 0f
    private val cornerRadius = 8f * resources.displayMetrics.density

    /**
     * No duration is set here, so opening and closing use ValueAnimator's default duration. The
     * focus animators below use 150 ms.
     */
    private val openAnimator = ValueAnimator().apply {
        addUpdateListener { openFraction = it.animatedValue as Float }
    }
    private val focusFromAnimator = ValueAnimator().apply {
        addUpdateListener { focusFractionFrom = it.animatedValue as Float }
        duration = 150
    }
    private val focusToAnimator = ValueAnimator().apply {
        addUpdateListener { focusFractionTo = it.animatedValue as Float }
        duration = 150
    }

    private val gestureDetector: GestureDetector

    init {
        isFocusable = true
        setOnClickListener {
            open = !open
        }
        // Long-press detection is turned off, so a held press is not reported to the listener as a
        // long press.
        gestureDetector = GestureDetector(context, listeners.VolumeGestureListener(0, this@DevicesSlider))
        gestureDetector.setIsLongpressEnabled(false)
    }

    companion object {
        // Rounds minutes to the nearest quarter hour.
        private fun roundToQuarterHour(minutes: Float): Int {
            // Splits the value into whole hours (`prefix`) and leftover minutes (`suffix`). Only
            // the leftover is rounded. A suffix of exactly 7, 22, 37 or 52 rounds down, and
            // anything above those rounds up. For example, 127 becomes 120 + 0 = 120, and 173
            // (suffix 53) becomes 120 + 60 = 180.
            val prefix = (minutes / 60f).toInt() * 60
            val suffix = minutes - prefix
            var result = when {
                suffix < 15f -> if (suffix - 7 > 0f) 15 else 0
                suffix < 30f -> if (suffix - 22 > 0f) 30 else 15
                suffix < 45f -> if (suffix - 37 > 0f) 45 else 30
                else -> if (suffix - 52 > 0f) 60 else 45
            }
            return prefix + result
        }



    }

    // Range values are minutes of the day.
    var valueFrom: Float = 0f
        set(value) {
            // Clamps to 0..1440. An unchanged value returns early, skipping the path rebuild.
            // Nothing keeps `valueFrom` below `valueTo`; a from-value later than the to-value is
            // drawn as a range that wraps past midnight.
            val clamped = if (value < 0) 0f else if (value > 24 * 60) 24 * 60f else value
            if (field == clamped) { return }
            field = clamped
            buildFromPath()
            invalidate()
        }

    var valueTo: Float = 24 * 60f
        set(value) {
            // Same clamp and early return as `valueFrom`, but it rebuilds only the end knob's
            // path.
            val clamped = if (value < 0) 0f else if (value > 24 * 60) 24 * 60f else value
            if (field == clamped) { return }
            field = clamped
            buildToPath()
            invalidate()
        }

    private fun buildFromPath() {
        // The knob's open x is centred on the value's position on the scale, but clamped so the
        // knob never leaves the view. With width 1440 and knobWidth 120, value 600 gives 540 and
        // value 30 gives 0.
        var openLeft = valueFrom / (24 * 60) * width

        openLeft = when {
            openLeft < knobWidth / 2f -> 0f
            openLeft > this.getWidth() - knobWidth / 2f -> this.getWidth() - knobWidth
            else -> openLeft - knobWidth / 2f
        }
        var left = openLeft
        // The knob moves between two places as `openFraction` goes from 0 to 1. Closed, it sits at
        // the right/bottom corner; in the knob-sized layout, that corner is 0,0. Open, it sits at
        // the clamped x with `top` at 0.
        val knobLeft = (1f - openFraction) * (width - knobWidth) + openFraction * left
        val top = (1f - this.openFraction) * (getHeight() - knobHeight)

        // `v` is the value's x offset inside the knob, used for the arrow tip. In the example
        // above, 600 − 540 = 60, which is the knob's centre.
        var v = valueFrom / (24 * 60) * width - left
        // The outline starts with both rounded top corners. The bottom edge then depends on
        // whether the view is open.
        pathFrom.reset()
        bounds.set(knobLeft, top, knobLeft + cornerRadius, top + cornerRadius)
        pathFrom.arcTo(bounds, 180f, 90f)
        bounds.set(knobLeft + knobWidth - cornerRadius, top, knobLeft + knobWidth, top + cornerRadius)
        pathFrom.arcTo(bounds, 270f, 90f)
        if (openFraction > 0f) {
            // The arrow's depth is half the gap left between the two knobs when the view is full
            // height. Its base line slides from the knob's middle down to its bottom edge as the
            // view opens.
            val arrowHeight = (height - knobHeight * 2) / 2
            val arrowRadius = cornerRadius * openFraction
            val arrowY = top + knobHeight * (0.5f + 0.5f * openFraction)
            // If the tip lies near the right edge, the arrow replaces the bottom-right corner.
            // Otherwise that corner is rounded, with a radius that grows with `openFraction`.
            if (v > knobWidth - cornerRadius) {
                pathFrom.lineTo(knobLeft + knobWidth, arrowY)
                pathFrom.lineTo(knobLeft + v, arrowY + arrowHeight * openFraction)
                pathFrom.lineTo(knobLeft + v - arrowHeight, arrowY)
            } else {
                bounds.set(
                    knobLeft + knobWidth - arrowRadius,
                    arrowY - arrowRadius,
                    knobLeft + knobWidth,
                    arrowY)
                pathFrom.arcTo(bounds, 0f, 90f)
            }
            if (v >= cornerRadius && v <= knobWidth - cornerRadius) {
                pathFrom.lineTo(knobLeft + v + arrowHeight, arrowY)
                pathFrom.lineTo(knobLeft + v, arrowY + arrowHeight * openFraction)
                pathFrom.lineTo(knobLeft + v - arrowHeight, arrowY)
            }
            if (v < cornerRadius) {
                pathFrom.lineTo(knobLeft + v + arrowHeight, arrowY)
                pathFrom.lineTo(knobLeft + v, arrowY + arrowHeight * openFraction)
                pathFrom.lineTo(knobLeft + 0f, arrowY)
            } else {
                bounds.set(
                    knobLeft + 0f,
                    arrowY - arrowRadius,
                    knobLeft + 0f + arrowRadius,
                    arrowY)
                pathFrom.arcTo(bounds, 90f, 90f)
            }
        } else {
            // Closed, the start knob fills only the top half of the knob. The end knob fills the
            // bottom half, so together they look like one knob.
            pathFrom.lineTo(knobLeft + knobWidth, top + knobHeight / 2f)
            pathFrom.lineTo(knobLeft + 0f, top + knobHeight / 2f)
        }
        pathFrom.close()
    }

    private fun buildToPath() {
        // Mirrors `buildFromPath` for the end knob, which always stays at the bottom. Its arrow
        // points upward, and its base line rises from the knob's middle to its top edge as the
        // view opens.
        var openLeft = valueTo / (24 * 60) * width
        openLeft = when {
            openLeft < knobWidth / 2f -> 0f
            openLeft > width - knobWidth / 2f -> width - knobWidth
            else -> openLeft - knobWidth / 2f
        }
        var left = openLeft
        left = (1f - openFraction) * (width - knobWidth) + openFraction * left
        val top = getHeight() - knobHeight

        // The offset is measured from the open position, not the interpolated `left`. This keeps
        // the tip tied to the value while the knob slides.
        var v = valueTo / (24 * 60) * width - openLeft
        pathTo.reset()
        if (openFraction > 0f) {
            val arrowHeight = (height - knobHeight * 2) / 2
            val arrowRadius = cornerRadius * openFraction
            val arrowY = top + knobHeight * (0.5f - 0.5f * openFraction)
            if (v < cornerRadius) {
                pathTo.moveTo(left, arrowY)
                pathTo.lineTo(left + v, arrowY - arrowHeight * openFraction)
                pathTo.lineTo(left + v + arrowHeight, arrowY)
            } else {
                bounds.set(
                    left,
                    arrowY,
                    left + arrowRadius,
                    arrowY + arrowRadius)
                pathTo.arcTo(bounds, 180f, 90f)
            }
            if (v >= cornerRadius && v <= knobWidth - cornerRadius) {
                pathTo.lineTo(left + v - arrowHeight, arrowY)
                pathTo.lineTo(left + v, arrowY - arrowHeight * openFraction)
                pathTo.lineTo(left + v + arrowHeight, arrowY)
            }
            if (v > knobWidth - cornerRadius) {
                pathTo.lineTo(left + v - arrowHeight, arrowY)
                pathTo.lineTo(left + v, arrowY - arrowHeight * openFraction)
                pathTo.lineTo(left + knobWidth, arrowY)
            } else {
                bounds.set(
                    left + knobWidth - arrowRadius,
                    arrowY,
                    left + knobWidth,
                    arrowY + arrowRadius)
                pathTo.arcTo(bounds, 270f, 90f)
            }
        } else {
            pathTo.moveTo(left, top + knobHeight / 2f)
            pathTo.lineTo(left + knobWidth, top + knobHeight / 2f)
        }
        // The bottom rounded corners are added last, after whichever top edge was built above.
        bounds.set(
            left + knobWidth - cornerRadius,
            top + knobHeight - cornerRadius,
            left + knobWidth,
            top + knobHeight)
        pathTo.arcTo(bounds, 0f, 90f)
        bounds.set(left, top + knobHeight - cornerRadius, left + cornerRadius, top + knobHeight)
        pathTo.arcTo(bounds, 90f, 90f)
        pathTo.close()
    }

    private var focusFrom = false
        set(value) {
            if (field == value) { return }
            field = value
            focusFromAnimator.cancel()
            focusFromAnimator.setFloatValues(focusFractionFrom, if (value) 1f else 0f)
            focusFromAnimator.start()
        }
    private var focusTo = false
        set(value) {
            if (field == value) { return }
            field = value
            focusToAnimator.cancel()
            focusToAnimator.setFloatValues(focusFractionTo, if (value) 1f else 0f)
            focusToAnimator.start()
        }

    private var focusFractionFrom: Float = 0f
        set(value) {
            if (field == value) { return }
            field = value
            invalidate()
        }
    private var focusFractionTo: Float = 0f
        set(value) {
            if (field == value) { return }
            field = value
            invalidate()
        }

    private var open = false
        set(isOpen) {
            if (field == isOpen) { return }
            field = isOpen

            if (field) {
                focusTo = false
            } else if (isFocused) {
                focusFrom = true
                focusTo = true
            }

            openAnimator.cancel()
            openAnimator.setFloatValues(openFraction, if (field) 1f else 0f)
            openAnimator.start()
        }

    private var openFraction = 0f
        set(fraction) {
            if (field == fraction) { return }
            if (field == 0f) {
                this.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                this.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                requestLayout()
            }
            if (fraction == 0f) {
                this.layoutParams.width = knobWidth.toInt()
                this.layoutParams.height = knobHeight.toInt()
                requestLayout()
            }
            field = fraction
            onOpen?.onChange(field)
            buildFromPath()
            buildToPath()
            invalidate()
        }



    override fun onDraw(canvas: Canvas) {
        val textPaint = paint
        if (openFraction > 0f) {
            val accentRangeColor = blendColor(0.5f + 0.5f * max(focusFractionTo, focusFractionFrom), accentColor)
            val textRangeColor = blendColor(0.7f + 0.3f * max(focusFractionTo, focusFractionFrom), textColor)

            val density = resources.displayMetrics.density
            // Lays out 24 hour segments with 23 gaps of 2 dp, so together they fill the width
            // exactly. The scale starts `(1 − openFraction) × width` to the right, so it slides in
            // while opening.
            val segmentWidth = (this.getWidth() - 23 * 2 * density) / 24
            val centerY = this.getHeight() / 2f
            var x0 = (1f - openFraction) * width
            val startX = x0 + valueFrom / (24 * 60) * width
            val endX = x0 + valueTo / (24 * 60) * width
            while (x0 < this.getWidth()) {
                // A segment holding the start value is split at it. Only the part after the start
                // uses the accent colour. If both values fall in one segment, this start branch
                // wins.
                if (x0 <= startX && startX <= x0 + segmentWidth) {
                    textPaint.color = textRangeColor
                    canvas.drawLine(x0, centerY, startX, centerY, textPaint)
                    textPaint.color = accentRangeColor
                    canvas.drawLine(startX, centerY, x0 + segmentWidth, centerY, textPaint)
                } else if (x0 <= endX && endX <= x0 + segmentWidth) {
                    textPaint.color = accentRangeColor
                    canvas.drawLine(x0, centerY, endX, centerY, textPaint)
                    textPaint.color = textRangeColor
                    canvas.drawLine(endX, centerY, x0 + segmentWidth, centerY, textPaint)
                } else {
                    // Whole segments are accented inside the range. When start is after end, the
                    // range wraps past midnight. For example, from 1320 (22:00) to 360 (06:00)
                    // accents 23:00 but not 12:00.
                    val inRange = if (startX < endX) {
                        x0 >= startX && x0 < endX
                    } else {
                        x0 < endX || x0 >= startX
                    }
                    textPaint.color = if (inRange) accentRangeColor else textRangeColor
                    canvas.drawLine(x0, centerY, x0 + segmentWidth, centerY, textPaint)
                }
                x0 += segmentWidth + density * 2
            }
        }

        // Each knob's fill is blended with a factor of 0.5 to 1, following its own focus fraction.
        textPaint.color = blendColor(0.5f + 0.5f * focusFractionFrom, accentColor)
        canvas.drawPath(pathFrom, textPaint)

        textPaint.color = blendColor(0.5f + 0.5f * focusFractionTo, accentColor)
        canvas.drawPath(pathTo, textPaint)

        textPaint.color = textColor

        // Minutes are shown as zero-padded `HH:MM`. The upper clamp of 1440 is shown as "24:00".
        val fromHours = (valueFrom / 60f).toInt()
        val fromHoursPart = String.format("%02d", fromHours)
        val fromMinutesPart = String.format("%02d", (valueFrom - fromHours * 60).toInt())
        val fromText = fromHoursPart + ":" + fromMinutesPart

        pathFrom.computeBounds(bounds, false)
        // This replaces the alpha of `textColor`, giving 70% opacity unfocused and 100% focused.
        // The label's baseline moves from 30% to 50% of the knob's height as the view opens.
        textPaint.setAlpha(((0.7f + 0.3f * focusFractionFrom) * 255f).roundToInt())
        canvas.drawText(
            fromText,
            bounds.centerX() - textPaint.measureText(fromText) / 2f,
            bounds.top + knobHeight * (0.3f + 0.2f * openFraction) + textHeight / 2,
            textPaint)

        val toHours = (valueTo / 60f).toInt()
        val toHoursPart = String.format("%02d", toHours)
        val toMinutesPart = String.format("%02d", (valueTo - toHours * 60).toInt())
        val toText = toHoursPart + ":" + toMinutesPart

        pathTo.computeBounds(bounds, false)
        textPaint.setAlpha(((0.7f + 0.3f * focusFractionTo) * 255f).roundToInt())
        canvas.drawText(
            toText,
            bounds.centerX() - textPaint.measureText(toText) / 2f,
            bounds.bottom - knobHeight * (0.3f + 0.2f * openFraction) + textHeight / 2,
            textPaint)
    }

    /**
     * Gaining focus while open highlights only the start knob. Gaining it while closed highlights
     * both halves. Losing focus always closes the view and clears both highlights.
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        if (gainFocus) {
            if (open) {
                focusFrom = true
                focusTo = false
            } else {
                focusFrom = true
                focusTo = true
            }
        } else {
            open = false
            focusFrom = false
            focusTo = false
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Keys are handled whenever `openFraction` is above 0, including during the closing
        // animation. Up/down that don't switch knobs fall through to `super`, so focus can leave
        // the view.
        if (openFraction > 0f) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (focusTo) {
                        focusTo = false
                        focusFrom = true
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (focusFrom) {
                        focusFrom = false
                        focusTo = true
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Each focused knob moves 15 minutes, clamped by its setter. If both are
                    // focused, as can happen while closing, both move. The event is consumed and
                    // reported even when neither knob is focused.
                    if (focusTo) { valueTo -= 15 }
                    if (focusFrom) { valueFrom -= 15 }
                    onChange?.onValueChanged(valueFrom.roundToInt(), valueTo.roundToInt())
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (focusTo) { valueTo += 15 }
                    if (focusFrom) { valueFrom += 15 }
                    onChange?.onValueChanged(valueFrom.roundToInt(), valueTo.roundToInt())
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Paths are rebuilt on every size change because all knob positions scale with `width`.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (knobHeight == 0f) { knobHeight = h.toFloat() }
        if (knobWidth == 0f) { knobWidth = w.toFloat() }
        buildFromPath()
        buildToPath()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // On release while open, the focused knob is snapped to a quarter hour and the values are
        // reported before highlights are cleared. Every event then goes to the gesture detector.
        // `super` is never called, so View's own touch handling is bypassed.
        if (event.action == MotionEvent.ACTION_UP) {
            if (open) {
                if (focusTo) { valueTo = roundToQuarterHour(valueTo).toFloat() }
                if (focusFrom) { valueFrom = roundToQuarterHour(valueFrom).toFloat() }
                onChange?.onValueChanged(valueFrom.roundToInt(), valueTo.roundToInt())
            }
            focusTo = false
            focusFrom = false
        }
        gestureDetector.onTouchEvent(event)
        return true
    }
}
