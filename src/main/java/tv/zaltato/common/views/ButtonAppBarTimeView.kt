/*
 * Draws the current time as a centred HH:MM with a colon that blinks once a second, over a rounded
 * background that grows and fades in while the view is focused or pressed. Focus changes and touch
 * down, up or cancel all go through setFocused, which animates focusFraction. The setter of
 * focusFraction recolours both paints and redraws. onSizeChanged sets the text size and baseline
 * that onDraw depends on. A timer runs only while the view is visible and stops when it is hidden.
 */
package tv.zaltato.common.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import kotlin.math.min

class ButtonAppBarTimeView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * Unfocused text is white at 70% alpha, which is 178 of 255.
     */
    private val unfocusedColor = ColorUtils.setAlphaComponent(0xFFFFFFFF.toInt(), (0.7f * 255).toInt())
    private val focusedColor = 0xFF000000.toInt()
    private val fillColor = 0xFFFFFFFF.toInt()
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).also {
        it.color = unfocusedColor
        it.typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    }
    private val bounds = RectF()
    private var baseline = 0f

    var showColon = true
    private var focused = false
    /**
     * Ranges from 0 to 1. The text colour blends from translucent white to black, and the
     * background alpha scales from 0 to 255, so 0.5 gives alpha 127.
     */
    private var focusFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                textPaint.setColor(ColorUtils.blendARGB(unfocusedColor, focusedColor, value))
                backgroundPaint.setColor(ColorUtils.setAlphaComponent(fillColor, (value * 255).toInt()))
                invalidate()
            }
        }

    private val backgroundRect = RectF()
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val focusAnimator = ValueAnimator().apply {
        addUpdateListener {
            focusFraction = (it.animatedValue as Float)
        }
    }

    /**
     * Acts only on a real change. The animation starts from the current fraction, so a reversal
     * midway continues from where it stopped. Before layout the fraction jumps straight to the
     * target. Focusing takes 200 ms and unfocusing takes 100 ms.
     */
    private fun setFocused(focused: Boolean) {
        if (this.focused != focused) {
            this.focused = focused
            focusAnimator.cancel()
            val target = if (focused) 1f else 0f
            if (target != focusFraction) {
                if (isLaidOut) {
                    focusAnimator.duration = if (focused) 200L else 100L
                    focusAnimator.setFloatValues(focusFraction, target)
                    focusAnimator.start()
                } else {
                    focusFraction = target
                }
            }
        }
    }

    /**
     * A press counts as focus until it is released or cancelled, and the event is still passed on
     * to the normal dispatch.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) setFocused(true)
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) setFocused(false)
        return super.dispatchTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (focusFraction > 0f) {
            val maxRadius = height / 2f
            // Because maxRadius is always height/2, min always picks the second term. At a height
            // of 48dp the radius grows from 8dp to 24dp, while the horizontal inset shrinks from
            // maxRadius to 0.
            val minRadius = min(height / 2f, maxRadius - resources.displayMetrics.density * 16)
            val radius = (maxRadius - minRadius) * focusFraction + minRadius
            backgroundRect.set((1 - focusFraction) * maxRadius, height / 2f - radius, width - (1 - focusFraction) * maxRadius, height / 2f + radius)
            canvas.drawRoundRect(backgroundRect, radius, radius, backgroundPaint)
        }
        // The clock is read on every draw in 24-hour form and zero-padded, so 9:05 gives "09" and
        // "05".
        val cal = Calendar.getInstance()
        val hour = "%02d".format(cal.get(Calendar.HOUR_OF_DAY))
        val minute = "%02d".format(cal.get(Calendar.MINUTE))
        val colonWidth = textPaint.measureText(":")
        val minuteWidth = textPaint.measureText(minute)
        val hourWidth = textPaint.measureText(hour)
        val timeWidth = minuteWidth + hourWidth + colonWidth
        val extraSpace = width - timeWidth
        // This works out to width/2, so the colon is centred in the view rather than the whole
        // string.
        val left = (extraSpace / 2f) + (timeWidth / 2f)
        // Hours end at the colon's left edge, minutes start at its right edge.
        canvas.drawText(hour, left - (colonWidth / 2) - hourWidth, baseline, textPaint)
        canvas.drawText(minute, left + (colonWidth / 2), baseline, textPaint)
        if (showColon) {
            canvas.drawText(":", left - (colonWidth / 2), baseline, textPaint)
        }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        setFocused(gainFocus)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The text size is half the view height.
        textPaint.textSize = h.toFloat() / 2f
        val textBounds = Rect()
        bounds.set(0f, 0f, w.toFloat(), h.toFloat())
        textPaint.getTextBounds("0", 0, 1, textBounds)
        val centerY = bounds.centerY()
        // With h=100 and a digit height of 36, the baseline is 50 + 64/4 = 66.
        baseline = centerY + (bounds.height() - textBounds.height()) / 4
    }

    private var timer: Timer? = null
    private var tickTask: TimerTask? = null
    /**
     * Only one timer exists per visible period, and its first tick runs at once. Hiding the view
     * cancels and purges the timer, then clears it so the next show starts a fresh one.
     */
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) {
            if (timer == null) {
                timer = Timer("Root_Time")
                // Runs on the timer thread, hence postInvalidate: the colon blinks once a second.
                tickTask = object : TimerTask() {
                    override fun run() {
                        showColon = !showColon
                        postInvalidate()
                    }
                }
                timer!!.schedule(tickTask, 0L, 1000L)
            }
        } else {
            timer?.let {
                it.cancel()
                timer!!.purge()
                timer = null
            }
        }
    }
}
