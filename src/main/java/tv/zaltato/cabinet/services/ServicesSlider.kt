/*
 * Draws and drives a duration slider. It shows a track with a tick and a label for each entry of
 * durations, stepped bars beneath it, a filled highlight up to the current value, a bubble thumb
 * and an optional second bubble at packetDays. Values map to positions through a power curve read
 * from settings. D-pad left and right and taps pick a neighbouring step through findTarget, which
 * is either reported to onValueChange or animated into currentValue by valueAnimator. Focus
 * changes animate focusFraction, which raises the label and accent alpha.
 */
package tv.zaltato.cabinet.services

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import listeners.VolumeGestureListener
import util.ColorBlend.withAlpha as blend
import servicespage.MeasureUnit
import servicespage.SliderBase
import javax.inject.Inject
import listener.OnEnterCodeListener
import settings.Settings
import settings.UserSettings
import tv.zaltato.android.R
import util.colorFromAttr
import kotlin.math.pow
import kotlin.math.roundToInt

class ServicesSlider(context: Context, attrs: AttributeSet) : SliderBase(context, attrs, 0) {
    
    @Inject
    lateinit var settings: Settings
    
    private val focusAnimator: ValueAnimator
    private val valueAnimator: ValueAnimator
    private val gestureDetector: GestureDetector
    /**
     * One Paint is shared by all drawing. onDraw resets its color and stroke before each shape,
     * and onSizeChanged measures text with it, so this text size also sets the bubble width.
     */
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        val density = resources.displayMetrics.density
        textSize = 14f * density
    }
    private val textBounds = Rect()
    private val trackRect = RectF()
    private val thumbPath = Path()
    private val tmpPath = Path()
    /**
     * Exponent of the value-to-position mapping. A value of 1 gives a linear track, while larger
     * values crowd short durations toward trackStart. It must not be 0, because positionToValue
     * divides by it.
     */
    private val curve: Float
    private val padding: Float
    private var textBaseline = 0f
    private var currentValue = 0f
    private var focusFraction = 0f
    private var focused = false
    /**
     * Bounds that setDurationValue clamps currentValue to. The durations setter resets them to the
     * first and last entries.
     */
    private var minDuration = DEFAULT_VALUE
    private var maxDuration = DEFAULT_VALUE
    private var trackStart = 0f
    private var trackEnd = 0f

    /**
     * Treated as ascending: the first entry is the minimum and the last the maximum, and
     * findTarget and onDraw read consecutive entries as steps starting from an implicit 0.
     */
    var durations: IntArray = IntArray(0)
        set(value) {
            field = value
            // An empty array sets both bounds to 1.
            setMaxDuration(if (value.isEmpty()) 1 else value[value.size - 1])
            minDuration = if (field.isEmpty()) 1 else field[0]
            // Only pulls currentValue down when it exceeds the new maximum. For example, durations
            // [7, 14, 28] with a current value of 56 moves it to 28. A value below the new minimum
            // is left as it is.
            if (value.isNotEmpty() && maxDuration < currentValue) {
                setDurationValue(maxDuration.toFloat())
            }
            invalidate()
        }

    private val unit = MeasureUnit.WEEK

    var onValueChange: OnEnterCodeListener? = null
    private var labelWidth = 0f
    private val accentColor = context.colorFromAttr(androidx.appcompat.R.attr.colorAccent)
    private val backgroundColor = context.colorFromAttr(R.attr.themeAccentBackground)
    private val trackColor = context.colorFromAttr(R.attr.themeBg800)
    private val textColor = context.colorFromAttr(R.attr.colorText)
    
    init {
        focusAnimator = ValueAnimator().apply {
            addUpdateListener(this@ServicesSlider::onFocusAnimated)
            duration = 150L
        }
        valueAnimator = ValueAnimator().apply {
            addUpdateListener(this@ServicesSlider::onDurationAnimated)
        }
        // Each side of the track keeps 16dp; onSizeChanged recomputes trackStart and trackEnd from
        // the real width.
        padding = 16f * resources.displayMetrics.density
        trackStart = padding
        trackEnd = width - padding
        isFocusable = true
        gestureDetector = GestureDetector(context, VolumeGestureListener(1, this@ServicesSlider)).also {
            it.setIsLongpressEnabled(false)
        }
        
        // Both settings reads cast to UserSettings, which throws ClassCastException for any other
        // Settings implementation.
        curve = (settings as UserSettings).services.slider.curve
        val initialValue = (settings as UserSettings).services.slider.initialValue.toFloat()
        // The initial value becomes both bounds first, so setDurationValue does not clamp it.
        // Setting durations to that single step then re-applies the same bounds. For example, 28
        // gives min = max = current = 28.
        minDuration = initialValue.toInt()
        setMaxDuration(initialValue.toInt())
        setDurationValue(initialValue)
        durations = intArrayOf(maxDuration)
    }
    
    private fun onDurationAnimated(animation: ValueAnimator) {
        setDurationValue(animation.animatedValue as Float)
    }
    
    private fun onFocusAnimated(animation: ValueAnimator) {
        setFocusFraction(animation.animatedValue as Float)
    }
    
    // Maps a horizontal position on the track to a duration, clamped to the first and last steps.
    fun positionToValue(position: Float): Float = when {
        position < trackStart -> minDuration.toFloat()
        position > trackEnd -> maxDuration.toFloat()
        else -> ((position - trackStart) / (trackEnd - trackStart)).pow(1f / curve) * maxDuration
    }
    
    /**
     * Sets the clamped value at once without animating. Unlike setValue, it does not cancel a
     * running valueAnimator, which may overwrite the value on its next frame.
     */
    fun applyDuration(value: Float) {
        setDurationValue(value)
    }
    
    /**
     * Raises value/maxDuration to the power curve and scales the result onto the track. For
     * example, a value of 7 with a maximum of 28 and curve 2 lands 1/16 of the track width past
     * trackStart.
     */
    private fun valueToPosition(value: Float): Float = trackStart + (trackEnd - trackStart) * (value / maxDuration).pow(curve)
    
    private fun setDurationValue(value: Float) {
        val newValue = when {
            value < minDuration -> minDuration.toFloat()
            value > maxDuration -> maxDuration.toFloat()
            else -> value
        }
        // A NaN passes both clamp comparisons and is dropped here. Equal values skip the redraw.
        // With bounds 7..28, an input of 40 stores 28.
        if (newValue != currentValue && !newValue.isNaN()) {
            currentValue = newValue
            invalidate()
        }
    }
    
    private fun setFocusFraction(value: Float) {
        if (focusFraction != value) {
            focusFraction = value
            invalidate()
        }
    }
    
    /**
     * Cancels any running focus animation and restarts from the current focusFraction, so quick
     * focus-in and focus-out sequences reverse smoothly instead of jumping to 0 or 1.
     */
    private fun setFocused(value: Boolean) {
        if (focused != value) {
            focusAnimator.cancel()
            focused = value
            val target = if (focused) 1.0f else 0.0f
            if (target != focusFraction) {
                focusAnimator.setFloatValues(focusFraction, target)
                focusAnimator.start()
            }
        }
    }
    
    /**
     * Day count for the second bubble; onDraw draws it only when this is above 0.
     */
    var packetDays: Int = 0
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    
    private fun setMaxDuration(value: Int) {
        maxDuration = value
    }
    
    // Picks the duration step to snap to in the given focus direction, or -1 when there is none.
    private fun findTarget(direction: Int): Float = durations.indices.firstNotNullOfOrNull { i ->
        val prev = if (i > 0) durations[i - 1] else 0
        // Index i covers the span from the previous step (0 before the first) to durations[i]. The
        // first span that matches currentValue decides the result. No match, or a direction other
        // than UP, LEFT or RIGHT, yields -1, which moveSelection treats as no move.
        val next = durations[i]
        when {
            // When the value lies strictly inside a span, UP snaps to the nearer end (ties go to
            // next), RIGHT goes to next and LEFT goes to prev unless prev is the implicit 0. For
            // example, with steps [7, 14, 28] and a value of 10, UP gives 7, LEFT gives 7 and
            // RIGHT gives 14.
            currentValue < next && currentValue > prev -> when (direction) {
                View.FOCUS_UP -> if (currentValue - prev < next - currentValue) prev.toFloat() else next.toFloat()
                View.FOCUS_LEFT -> if (prev == 0) next.toFloat() else prev.toFloat()
                View.FOCUS_RIGHT -> next.toFloat()
                else -> -1f
            }
            currentValue == prev.toFloat() -> when (direction) {
                View.FOCUS_LEFT -> if (i > 1) durations[i - 2].toFloat() else -1f
                View.FOCUS_RIGHT -> next.toFloat()
                View.FOCUS_UP -> prev.toFloat()
                else -> -1f
            }
            // When the value sits on a step, LEFT moves to the previous step and stays put on the
            // first, RIGHT moves to the following step and stays on the last, and UP keeps the
            // step. For example, on 14 of [7, 14, 28], LEFT gives 7 and RIGHT gives 28.
            currentValue == next.toFloat() -> when (direction) {
                View.FOCUS_LEFT -> if (prev == 0) next.toFloat() else prev.toFloat()
                View.FOCUS_UP -> next.toFloat()
                View.FOCUS_RIGHT -> if (i < durations.size - 1) durations[i + 1].toFloat() else next.toFloat()
                else -> -1f
            }
            else -> null
        }
    } ?: -1f
    
    override fun onDraw(canvas: Canvas) {
        val density = resources.displayMetrics.density
        val vCenter = height / 2f
        // As focusFraction goes from 0 to 1, the alpha passed to blend rises from 0.5 to 0.7 for
        // labels and from 0.5 to 1 for the accent.
        val labelAlpha = 0.5f + focusFraction * 0.2f
        val labelColor = blend(labelAlpha, textColor)
        val accentAlpha = 0.5f + focusFraction * 0.5f
        val accent = blend(accentAlpha, accentColor)
        val pos = valueToPosition(currentValue)
        // The baseline uses the unblended accent color, so it does not dim with focus.
        paint.color = accentColor
        paint.strokeWidth = 2f * density
        canvas.drawLine(trackStart, vCenter, trackEnd, vCenter, paint)
        paint.strokeWidth = density
        val iconSize = vCenter + 2f * density
        // The bars occupy the space from 2dp below the centre line to the bottom, and each bar's
        // bottom edge sits one iconHeight (that space divided by durations.size + 1) higher than
        // the previous one.
        val iconHeight = iconSize / (durations.size + 1)
        paint.color = blend(0.3f, accent)
        var top = 0f
        trackRect.set(trackStart, iconSize, trackEnd, height.toFloat())
        // Stepped bars under the track, each one shorter than the previous
        var i = 0
        val size = durations.size
        while (i < size) {
            val prev = if (i > 0) durations[i - 1] else 0
            val next = durations[i]
            if (currentValue <= next && currentValue > prev) {
                // Interpolates within the span holding the value. For example, with iconHeight 10
                // and the value halfway through the second span, the bar bottom is height−10, so
                // top = height−5.
                top = trackRect.bottom + (1 - (currentValue - prev) / (next - prev)) * iconHeight
            }
            trackRect.right = valueToPosition(next.toFloat())
            canvas.drawRect(trackRect, paint)
            trackRect.bottom -= iconHeight
            i += 1
        }
        // The highlight reuses trackRect: its top stays at iconSize, its bottom follows the
        // interpolated staircase edge and it ends at the current position.
        trackRect.bottom = top
        trackRect.right = valueToPosition(currentValue)
        paint.color = accent
        canvas.drawRect(trackRect, paint)
        paint.color = trackColor
        
        // unit is fixed to WEEK, so tick labels show durations in weeks using integer division;
        // for example, 27 days shows as 3.
        val divider = if (unit == MeasureUnit.WEEK) 7 else 1
        for (value in durations) {
            val pos = valueToPosition(value.toFloat())
            val labelText = "${value / divider}"
            paint.color = labelColor
            canvas.drawText(labelText, pos - paint.measureText(labelText) / 2f, textBaseline, paint)
            paint.color = trackColor
            canvas.drawLine(pos, vCenter - density, pos, height.toFloat(), paint)
        }
        
        // Each bubble transforms the shape built in onSizeChanged into tmpPath, which leaves
        // thumbPath unchanged for later frames.
        val slPath = thumbPath
        val slTmpPath = tmpPath
        // The packet bubble is drawn before the thumb, so the thumb covers it where they overlap.
        if (packetDays > 0) {
            paint.color = trackColor
            val segEnd = valueToPosition(packetDays.toFloat())
            // Shifting by labelWidth/2 places the bubble's pointer tip exactly on the value's
            // position.
            slPath.transform(Matrix().apply { setTranslate(segEnd - labelWidth / 2, 0f) }, slTmpPath)
            canvas.drawPath(slTmpPath, paint)
            paint.color = blend(0.5f, textColor)
            val durationText = "${packetDays / divider}"
            canvas.drawText(durationText, segEnd - paint.measureText(durationText) / 2f, textBaseline, paint)
        }
        
        paint.color = backgroundColor
        slPath.transform(Matrix().apply { setTranslate(pos - labelWidth / 2, 0f) }, slTmpPath)
        canvas.drawPath(slTmpPath, paint)
        paint.color = blend(0.7f + focusFraction * 0.3f, textColor)
        // Unlike the tick labels, the thumb rounds: 27 days shows as 4 here but as 3 on its tick.
        val durationText = "${(currentValue / divider).roundToInt()}"
        canvas.drawText(durationText, pos - paint.measureText(durationText) / 2f, textBaseline, paint)
    }
    
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        setFocused(gainFocus)
    }
    
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        // Only the first press of a held key moves the selection; repeats are consumed without
        // moving. A false result, such as RIGHT on the last step re-finding the same step, leaves
        // the key event unconsumed.
        KeyEvent.KEYCODE_DPAD_LEFT -> if (event.repeatCount == 0) moveSelection(View.FOCUS_LEFT) else true
        KeyEvent.KEYCODE_DPAD_RIGHT -> if (event.repeatCount == 0) moveSelection(View.FOCUS_RIGHT) else true
        else -> super.onKeyDown(keyCode, event)
    }
    
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        trackStart = padding
        trackEnd = w - trackStart
        // Rounded label bubble with a pointer at its bottom center
        val polygon = thumbPath
        polygon.reset()
        // The bubble fills the top half of the view and is as wide as the text bounds of "9999".
        val height = h / 2f
        // This local 4dp value shadows the 16dp field. It sets the size of each corner's arc box
        // and the pointer's half-width and height.
        val padding = 4f * resources.displayMetrics.density
        paint.getTextBounds("9999", 0, 4, textBounds)
        val bounds = textBounds
        // Centres the text vertically in the bubble body, which ends padding above the half-height
        // line.
        textBaseline = (height - padding + bounds.height()) / 2f
        labelWidth = bounds.width().toFloat()
        val polygonLeft = 0.0f + labelWidth / 2f
        // trackRect is borrowed as a scratch rectangle here; onDraw sets it again before every
        // use.
        trackRect.set(0f, 0.0f, padding + 0.0f, padding + 0.0f)
        val rect = trackRect
        // The outline runs clockwise from the top-left corner. Along the bottom edge it detours
        // through a triangle whose tip sits at half the view height and x = labelWidth/2.
        polygon.arcTo(rect, 180.0f, 90.0f, true)
        rect.set(labelWidth - padding, 0.0f, labelWidth,  padding + 0.0f)
        polygon.arcTo(rect, 270.0f, 90.0f, false)
        val pos = height - padding
        rect.set(labelWidth - padding, height - padding - padding, labelWidth, pos)
        polygon.arcTo(rect, 0.0f, 90.0f, false)
        polygon.lineTo(polygonLeft + padding, pos)
        polygon.lineTo(polygonLeft, height)
        polygon.lineTo(polygonLeft - padding, pos)
        rect.set(0f, height - padding - padding, padding + 0.0f, pos)
        polygon.arcTo(rect, 90.0f, 90.0f, false)
        polygon.close()
    }
    
    /**
     * Focus is shown only while a finger is down. An event the detector handles ends here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> setFocused(true)
            MotionEvent.ACTION_CANCEL -> setFocused(false)
            MotionEvent.ACTION_UP -> setFocused(false)
        }
        val handled = gestureDetector.onTouchEvent(event)
        if (handled) {
            return true
        }
        if (event.action == MotionEvent.ACTION_UP) {
            // An ACTION_UP the detector did not handle is treated as a tap and snaps to the
            // nearest step. Returning true keeps the rest of each gesture coming to this view.
            moveSelection(FOCUS_UP)
        }
        return true
    }
    
    private fun moveSelection(direction: Int): Boolean {
        val target = findTarget(direction)
        // A target of 0 or less, including findTarget's -1, means no move. With a listener set,
        // the rounded target is only reported and nothing is animated here. The result compares
        // against the value before any animation starts.
        if (target > 0) {
            onValueChange?.onChange(target.roundToInt().toFloat()) ?: run {
                valueAnimator.setFloatValues(currentValue, target)
                valueAnimator.start()
            }
            return currentValue != target
        }
        return false
    }
    
    fun setValue(value: Int) {
        val target = value.toFloat()
        if (target != currentValue) {
            // Cancelling first makes the new run start where the last one stopped. No duration is
            // set, so ValueAnimator's default applies, and every frame still passes through
            // setDurationValue's clamping.
            valueAnimator.cancel()
            valueAnimator.setFloatValues(currentValue, target)
            valueAnimator.start()
        }
    }
    
    companion object {
        /**
         * Initial bounds, which init overwrites with the settings value.
         */
        const val DEFAULT_VALUE = 0
    }
    
}
