/*
 * Draws a ruler of five scale stops (1, 2, 4, 8, 16), spaced linearly from 1 to 16, with a
 * triangular cursor the user moves by dragging, tapping or pressing d-pad keys. The cursor's place
 * is kept as positionFraction between 0 and 1. setPositionFraction is its one writer: it clamps
 * the fraction, reports fractionToValue to onValueChange and redraws. Key presses and releases
 * animate positionAnimator toward a stop, and each frame of that animation flows back through
 * setPositionFraction, while drags set the fraction directly. Focus animates focusFraction, which
 * grows a halo behind the cursor.
 */
package tv.zaltato.android.ui.right.bill

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import tv.zaltato.android.R
import kotlin.math.roundToInt

class BillSliderScale(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val accentColor: Int
    private val mainColor: Int
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markerPath = Path()
    private val transformedPath = Path()
    private val matrix = Matrix()
    private val padding = resources.displayMetrics.density * 8

    var onValueChange: ((Float) -> Unit)? = null
    /**
     * Must stay ascending, because the key and snap searches look between neighbouring entries.
     * All spacing is linear over 16 - 1 = 15 units, so 2 sits at fraction 1/15 and 8 at 7/15.
     */
    private val steps = arrayOf(1, 2, 4, 8, 16)

    // Width in pixels of one scale unit
    private val onePoint: Float
        get() = (width - padding * 2) / (steps[steps.size - 1] - steps[0])

    private var focusFraction = 0f
        set(fraction) {
            if(field != fraction) {
                field = fraction
                invalidate()
            }
        }

    private var focused = false
        set(focused) {
            if(field != focused) {
                // Restarting from the current fraction lets a focus loss during the animation
                // reverse smoothly.
                focusAnimator.cancel()
                field = focused

                val beginFraction = focusFraction
                val endFraction = if(focused) 1f else 0f
                if (beginFraction != endFraction) {
                    focusAnimator.setFloatValues(beginFraction, endFraction)
                    focusAnimator.start()
                }
            }
        }

    private val focusAnimator = ValueAnimator().apply {
        addUpdateListener { animator -> focusFraction = animator.animatedValue as Float }
        duration = 150
    }
    /**
     * Each animated frame goes through setPositionFraction, so onValueChange receives the
     * in-between values as well as the final stop.
     */
    private val positionAnimator = ValueAnimator().apply {
        addUpdateListener { animator -> setPositionFraction(animator.animatedValue as Float) }
    }
    private val gestureDetector: GestureDetector

    // Moves the cursor to the first step that exceeds the lack value
    var lackValue = 0
        set(value) {
            field = value
            // The cursor jumps without animation. A lack of 25000 skips 1 and 2 because 10000 and
            // 20000 are not above it, then matches 4 and sets fraction (4 - 1) / 15 = 0.2. Because
            // forEach is inline, the return leaves the whole setter after the first match. A lack
            // of 160000 or more matches nothing and leaves the cursor in place.
            steps.indices.forEach { index ->
                if (steps[index] * 10000 > lackValue) {
                    val fraction = if(index == 0) {
                        0f
                    } else {
                        (steps[index] - steps.first()).toFloat() / (steps.last() - steps.first())
                    }
                    setPositionFraction(fraction)
                    return
                }
            }
        }
    private var positionFraction = 0f

    init {
        with(TypedValue()) {
            context.theme.resolveAttribute(R.attr.colorAccent, this, true)
            accentColor = data
        }
        with(TypedValue()) {
            context.theme.resolveAttribute(R.attr.colorMain, this, true)
            mainColor = data
        }
        // The cursor is a downward triangle 16 dp wide and 8 dp tall with its top-left corner at
        // the origin; onDraw shifts it left by 8 dp so that its tip lies on the position.
        markerPath.lineTo(resources.displayMetrics.density * 16, 0f)
        markerPath.lineTo(resources.displayMetrics.density * 8, resources.displayMetrics.density * 8)
        markerPath.close()
        isFocusable = true
        gestureDetector = GestureDetector(context, ScaleGestureListener()).apply { setIsLongpressEnabled(false) }
    }

    override fun onDraw(canvas: Canvas) {
        val offsetY = resources.displayMetrics.density * 3
        val offsetStartX = padding
        val offsetEndX = width - padding
        val density = resources.displayMetrics.density

        paint.color = Color.argb((Color.alpha(mainColor) * (0.5f + 0.5f * focusFraction)).toInt(), Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor))
        paint.strokeWidth = density
        canvas.drawLine(offsetStartX - density / 2, offsetY, offsetEndX + density / 2, offsetY, paint)
        val sectionWidth = (offsetEndX - offsetStartX) / (steps[steps.size - 1] - steps[0])
        val sectionHeight = (height - offsetY - offsetY)
        val textHeight = sectionHeight / 3
        val itemHeight = (sectionHeight - textHeight) / steps.size
        steps.indices.forEach {index ->
            val step = steps[index]
            val x = offsetStartX + (step - steps[0]) * sectionWidth
            // Tick length grows by one itemHeight per stop, so the tick for 16 is the longest.
            canvas.drawLine(x, offsetY + density * 2, x, offsetY + textHeight + index * itemHeight, paint)
        }

        // Subtracting 8 dp, half the triangle's width, centers the tip on positionFraction.
        val cursorStartX = offsetStartX + positionFraction * (offsetEndX - offsetStartX) - density * 8
        if (focusFraction > 0) {
            paint.color = Color.argb((Color.alpha(mainColor) * focusFraction).toInt(), Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor))
            matrix.reset()
            matrix.postTranslate(cursorStartX, 0f)
            // preScale applies before the translate, so the halo grows to as much as 1.5 times
            // around the point (8 dp, offsetY) near the triangle's top center, then moves with the
            // cursor.
            matrix.preScale(1f + 0.5f * focusFraction, 1f + 0.5f * focusFraction, density * 8, offsetY)
            markerPath.transform(matrix, transformedPath)

            canvas.drawPath(transformedPath, paint)

            // The solid cursor is drawn over the halo, with accent alpha going from 70% to full as
            // focus completes.
            paint.color = Color.argb((Color.alpha(accentColor) * (0.7f + 0.3f * focusFraction)).toInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor))
        } else {
            paint.color = accentColor
        }
        matrix.reset()
        matrix.setTranslate(cursorStartX, 0f)
        markerPath.transform(matrix, transformedPath)

        canvas.drawPath(transformedPath, paint)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        focused = gainFocus
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when(keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Only the first press of a held key moves the cursor, one stop per press. The
                // rounded value is lifted to at least 2, matched to the range (steps[i], steps[i +
                // 1]], and the cursor animates to steps[i]. At 4 it goes to 2; at 5.6, which
                // rounds to 6, it goes to 4.
                if(event.repeatCount == 0 && positionFraction > 0f) {
                    positionAnimator.cancel()
                    val value = fractionToValue(positionFraction).roundToInt().coerceAtLeast(steps[0] + 1)
                    (0 until steps.lastIndex).forEach { index ->
                        if(steps[index] + 1 <= value && value <= steps[index + 1]) {
                            val fraction = valueToFraction(steps[index])
                            positionAnimator.setFloatValues(positionFraction, fraction)
                            positionAnimator.start()
                            // return@forEach only ends this iteration; the ranges do not overlap,
                            // so no later index would match anyway.
                            return@forEach
                        }
                    }
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if(event.repeatCount == 0 && positionFraction < 1f) {
                    positionAnimator.cancel()
                    // Mirrors the left case: the value is capped at 15 and matched to [steps[i],
                    // steps[i + 1]), so 4 moves to 8 and 2.4, which rounds to 2, moves to 4. At
                    // the right end, or on repeats, the key falls through to super.
                    val value = fractionToValue(positionFraction).roundToInt().coerceAtMost(steps.last() - 1)
                    (0 until steps.lastIndex).forEach { index ->
                        if(steps[index] <= value && value < steps[index + 1]) {
                            val fraction = valueToFraction(steps[index + 1])
                            positionAnimator.setFloatValues(positionFraction, fraction)
                            positionAnimator.start()
                            return@forEach
                        }
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> focused = true
            MotionEvent.ACTION_UP -> focused = false
            MotionEvent.ACTION_CANCEL -> focused = false
        }
        // A release that the detector does not consume goes on to the snap below.
        if(gestureDetector.onTouchEvent(event)) {
            return true
        }

        // Snap the cursor to the nearest step on release
        if (MotionEvent.ACTION_UP == event.action) {
            // Maps touch x to a scale value; below 1 snaps to fraction 0 and above 16 to fraction 1.
            val newValue = (event.x - padding) / onePoint + steps[0]
            // With 10 px per unit, a release 45 px right of the padding gives 5.5. That lies in
            // [4, 8] below the midpoint 6, so the cursor snaps to 4 at fraction 0.2; 6 or more
            // would snap to 8.
            val result =
                if(newValue < steps[0]) { 0f } else if(newValue > steps.last()) { 1f }
                else {
                    (0 until steps.lastIndex).firstNotNullOfOrNull { index ->
                        if(steps[index] <= newValue && steps[index + 1] >= newValue) {
                            valueToFraction(
                                if(newValue < (steps[index + 1] - steps[index]) / 2f + steps[index]) {
                                    steps[index]
                                } else {
                                    steps[index + 1]
                                }
                            )
                        } else {
                            null
                        }
                    } ?: 0f
                }

            positionAnimator.setFloatValues(positionFraction, result)
            positionAnimator.start()
        }
        return true
    }

    private fun setPositionFraction(fraction: Float) {
        var position = fraction
        // The change check compares the unclamped input. The stored fraction is clamped to 0..1
        // and reported as a scale value, so 0.2 reports 4.0.
        if(positionFraction != position) {
            when {
                position > 1f -> position = 1f
                position < 0f -> position = 0f
            }
            positionFraction = position
            onValueChange?.invoke(fractionToValue(positionFraction))
            invalidate()
        }
    }

    inner class ScaleGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDown(event: MotionEvent): Boolean {
            positionAnimator.cancel()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent,
                              distanceX: Float, distanceY: Float): Boolean {
            // distanceX is the previous x minus the current x, so dragging right moves the cursor
            // right; dividing by width - padding turns pixels into a fraction.
            setPositionFraction(positionFraction - distanceX / (width - padding))
            return true
        }

    }

    /**
     * onePoint is the track width divided by 15, so for a laid-out view these two functions reduce
     * to (value - 1) / 15 and fraction * 15 + 1.
     */
    fun valueToFraction(value: Int) = ((value - steps[0]) * onePoint) / (width - padding * 2)

    fun fractionToValue(fraction: Float) = (fraction * (width - padding * 2)) / onePoint + steps[0]
}
