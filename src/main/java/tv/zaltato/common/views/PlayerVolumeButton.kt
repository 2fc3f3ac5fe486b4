/*
 * A volume or speed button that opens into a vertical wedge-shaped slider. setVolume picks percent
 * mode or speed mode, and that choice sets how progress maps to icons, labels and snapping. Taps,
 * vertical drags, D-pad keys and long presses all change open or progress, and the three
 * ValueAnimators move openFraction, focusFraction and progress, each followed by a redraw. Each
 * change of open, focus gain, touch or key press restarts a 3-second timer on the view's own
 * Handler that closes the slider. onSizeChanged builds the path and gradient that onDraw relies
 * on, so drawing before the first layout uses an empty path and no fill.
 */
package tv.zaltato.common.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import com.google.android.material.color.MaterialColors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import listener.OnEnterCodeListener
import tv.zaltato.android.R
import utils.loadDrawable as getDrawableCompat

class PlayerVolumeButton : View {
    private var icon: Drawable? = null
    private var accentColor = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    }
    /**
     * Every real change restarts or clears the auto-close timer, because scheduleAutoClose posts
     * only while open.
     */
    private var open = false
        set(value) {
            if (field != value) {
                field = value
                scheduleAutoClose()
            }
        }
    private var openFraction = 0f
    /**
     * Becoming hidden closes the slider at once, with no animation, so it is shut when shown
     * again.
     */
    private var visible = false
        set(value) {
            if (field != value) {
                field = value
                if (!field) animateOpen(false, false)
            }
        }
    private var gradient: LinearGradient? = null
    private val clipRect = RectF()
    private val path = Path()
    private val openAnimator = ValueAnimator().apply {
        addUpdateListener { openFraction = it.animatedValue as Float; invalidate() }
    }
    private val handler = Handler(Looper.getMainLooper())
    private val autoCloseDelay = 3000L
    private val focusAnimator = ValueAnimator().apply {
        addUpdateListener { focusFraction = it.animatedValue as Float; invalidate() }
    }
    var focusFraction = 0f
        private set
    private val progressAnimator = ValueAnimator().apply {
        addUpdateListener { progress = it.animatedValue as Float }
    }
    private val gestureDetector: GestureDetector
    var progress: Float = 0f
        set(value) {
            // Clamps to the range 0 to 1 before anything else reads the value.
            field = if (value < 0f) 0f else if (value > 1f) 1f else value
            if (showPercent && field.toDouble() == 0.0) {
                // Zero volume in percent mode shows the separate off icon rather than an entry of
                // iconList.
                iconId = offIconId
            } else {
                val iconIndex = when {
                    // In percent mode, with 3 icons and a value of 0.3, the index is (2 *
                    // 0.3).toInt() + 1 = 1; at 1.0 it is 3, which the branch below maps to the
                    // last icon. In speed mode, index 1 means exactly 1x and index 2 means faster.
                    showPercent -> if (iconList.size > 1 && field > 0) ((iconList.size - 1) * field).toInt() + 1 else 0
                    iconList.size == 3 && field in 0.5f..0.5f -> 1
                    iconList.size == 3 && field > 0.5f -> 2
                    else -> 0
                }
                if (iconIndex in iconList.indices) {
                    iconId = iconList[iconIndex]
                } else if (iconList.size > 1 && iconIndex == iconList.size) {
                    iconId = iconList[iconList.lastIndex]
                }
                if (!showPercent) {
                    progressSpeed = when {
                        // Below the midpoint, speed is twice the progress, so 0.25 gives x0.5.
                        // Above it, speed rises linearly to maxGain, so 0.75 gives 1 + 1 * 2 *
                        // 0.25 = x1.5.
                        field < 0.5 -> 0 + (1 - 0) * 2 * field
                        field > 0.5 -> 1 + (maxGain - 1) * 2 * (field - 0.5f)
                        else -> 1f
                    }
                    // Rounds to two decimals so that fractionAfterStep can match step values
                    // exactly.
                    progressSpeed = (progressSpeed * 100).roundToInt() / 100f
                }
            }
            invalidate()
        }
    var progressSpeed = 0f
    var onProgressChange: OnEnterCodeListener? = null
    var iconList = intArrayOf(
        R.drawable.ic_volume_0,
        R.drawable.ic_volume_50,
        R.drawable.ic_volume_up
    )
        set(value) {
            field = value
        }
    private val textSize = 14
    private val offIconId = R.drawable.ic_volume_off
    /**
     * The setter runs only when the id changes, so the constructor loads the first icon itself.
     */
    private var iconId = iconList[0]
        set(value) {
            if (field != value) {
                field = value
                icon = context.getDrawableCompat(field)?.mutate()
                invalidate()
            }
        }
    private val textColor = ColorUtils.setAlphaComponent(Color.WHITE, (0.7f * 255).toInt())
    private var showPercent = true
    private var snapOnRelease = false
    /**
     * The speed values that drags and D-pad steps snap to. The last one is also the top of the
     * speed range.
     */
    private val steps = arrayOf(0.01f, 0.2f, 0.4f, 0.6f, 0.8f, 1f, 1.2f, 1.4f, 2.0f)
    private val maxGain = steps.last()

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs, 0) {
        // Uses the theme's colorAccent, or 0 when the theme has none.
        accentColor = MaterialColors.getColor(this.context, androidx.appcompat.R.attr.colorAccent, 0)
        @Suppress("LEAKING_THIS")
        isFocusable = true
        // A tap opens or closes the control; a vertical drag while open moves the progress, snapping
        // to a speed step on release; a long press acts as the select key's long press.
        gestureDetector = GestureDetector(this.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                animateOpen(!open, true)
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (!open || height == 0) return false
                snapOnRelease = true
                // distanceY is positive when the finger moves up, so dragging up raises the value,
                // and a drag across the full height changes it by 1.
                progress += distanceY / height
                onProgressChange?.onChange(progress)
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                handleLongPress()
            }
        })
        gestureDetector.setIsLongpressEnabled(true)
        icon = context!!.getDrawableCompat(iconId)?.mutate()
    }

    /**
     * Does nothing when the state already matches. An animated change starts from the current
     * openFraction, so reversing mid-animation does not jump.
     */
    private fun animateOpen(open: Boolean, animated: Boolean) {
        if (this.open != open) {
            openAnimator.cancel()
            val destination = if (open) 1f else 0f
            this.open = open
            if (animated) {
                openAnimator.setFloatValues(openFraction, destination)
                openAnimator.start()
            } else openFraction = destination
        }
    }

    fun scheduleAutoClose() {
        // Clears every pending message on this handler before deciding whether to post a new
        // close.
        handler.removeCallbacksAndMessages(null)
        if (open && visible) handler.postDelayed({ animateOpen(false, true) }, autoCloseDelay)
    }

    /**
     * Returns false only in speed mode when already at 1x, which lets the key fall through to the
     * default long-press handling.
     */
    fun handleLongPress(): Boolean {
        if (showPercent) {
            // Assigning the value to itself reruns the setter, which refreshes the icon without
            // changing the value.
            progress = progress
            return true
        }
        if (progress != 0.5f) {
            // 0.5 is the progress that maps to x1.0 speed.
            animateProgressTo(0.5f)
            return true
        }
        return false
    }

    fun animateProgressTo(destination: Float){
        Log.e("T" ,"$progress -> $destination")
        if (progress != destination) {
            // A full 0-to-1 sweep takes 1000 ms, so 0.2 to 0.7 takes 500 ms. Gaps under 0.001 give
            // zero and set the value directly.
            val duration = (abs(destination - progress) * 1000).toLong()
            if (duration > 0) {
                progressAnimator.setFloatValues(progress, destination)
                progressAnimator.duration = duration
                progressAnimator.start()
            } else progress = destination
            // The target is reported at once, not when the animation ends.
            onProgressChange?.onChange(destination)
        }
    }

    fun setVolume(volume: Boolean) {
        showPercent = volume
    }

    override fun dispatchVisibilityChanged(changedView: View, visibility: Int) {
        super.dispatchVisibilityChanged(changedView, visibility)
        visible = visibility == View.VISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        visible = visibility == View.VISIBLE
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        if (gainFocus) scheduleAutoClose()
        focusAnimator.cancel()
        focusAnimator.setFloatValues(focusFraction, if (gainFocus) 1f else 0f)
        focusAnimator.start()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Repeats of the select key keep the progress animation and the timer running. Any other
        // key, and the first select press, stop the animation and restart the timer.
        if ((keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) || event.repeatCount == 0) {
            progressAnimator.cancel()
            scheduleAutoClose()
        }
        when (keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                // Tracking the first down event is what lets the framework deliver onKeyLongPress
                // for a held key.
                if (event.repeatCount == 0) event.startTracking()
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP -> when {
                open && showPercent -> {
                    // In percent mode each press moves 5 percent, and the setter clamps the
                    // result.
                    progress += .05f
                    onProgressChange?.onChange(progress)
                    return true
                }
                open -> {
                    // While closed, up and down fall through to super, so focus can move away.
                    animateProgressTo(fractionAfterStep(View.FOCUS_UP))
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> when {
                open && showPercent -> {
                    progress -= .05f
                    onProgressChange?.onChange(progress)
                    return true
                }
                open -> {
                    animateProgressTo(fractionAfterStep(View.FOCUS_DOWN))
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> handleLongPress() || super.onKeyLongPress(keyCode, event)
        else -> super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
            // A release toggles open unless the framework marked the key event as canceled.
            if (!event.isCanceled) animateOpen(!open, true)
            true
        }
        else -> super.onKeyUp(keyCode, event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Stops the parent from intercepting the vertical drag as its own scroll.
        if (parent is ViewGroup) parent.requestDisallowInterceptTouchEvent(true)
        scheduleAutoClose()
        gestureDetector.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            if (!showPercent && open && snapOnRelease) {
                Log.e("TEST", "TO")
                // After a drag in speed mode, the value eases to the nearest step.
                animateProgressTo(fractionAfterStep())
            }
            focusAnimator.cancel()
            focusAnimator.setFloatValues(focusFraction, 0f)
            focusAnimator.start()
        }
        return true
    }

    // Snaps the current speed to a neighbouring step (or moves one step up/down) and maps it to a progress fraction
    private fun fractionAfterStep(direction: Int? = null): Float {
        // Walks the steps from index 1 until one is equal to or above progressSpeed. next is that
        // step and previous is the one before it; on an exact match both hold the matched step.
        // With speed 0.45, next is 0.6 and previous is 0.4.
        val step = if (steps.size > 1) {
            var last = 0f
            steps.first().let { initial ->
                var next = last
                var previous = initial
                for (i in 1..steps.lastIndex) {
                    next = steps[i]
                    if (next == progressSpeed) {
                        previous = next
                        break
                    }
                    next > progressSpeed && break
                    previous = next
                }
                next to previous
            }.let { (next, previous) ->
                if (next != previous) when (direction) {
                    View.FOCUS_UP -> next
                    View.FOCUS_DOWN -> previous
                    else -> if (progressSpeed - previous < next - progressSpeed) previous else next
                } else when (direction) {
                    // On an exact match, up and down move one index and stay put at either end.
                    // With 0.6, up gives 0.8.
                    View.FOCUS_UP -> steps.getOrNull(steps.indexOf(previous) + 1) ?: previous
                    View.FOCUS_DOWN -> steps.getOrNull(steps.indexOf(previous) - 1) ?: previous
                    else -> next
                }
            }
        } else 0f
        return when {
            // Inverts the setter's speed mapping. A step of 0.4 becomes 0.2, 1.4 becomes 0.5 + 0.4
            // / 2 = 0.7, and exactly 1 becomes 0.5.
            step < 1f -> if (step > 0f) (step - 0f) / (1 - 0f) / 2 else 0f
            step > 1f -> if (step <= maxGain) 0.5f + (step - 1f) / ((maxGain - 1) * 2) else maxGain
            else -> .5f
        }
    }

    override fun onDraw(canvas: Canvas) {
        val density = resources.displayMetrics.density
        var bottom = 0f
        if (openFraction > 0f) {
            paint.color = Color.WHITE
            // The whole wedge is drawn first as a faint track, brighter when focused.
            paint.alpha = (0xFF * (0.15f + 0.15f * focusFraction) * openFraction).toInt()
            val progress = progress
            canvas.drawPath(path, paint)
            // The y position of the level line, inset 1 to 2 dp at both ends. With height 100,
            // density 1, no focus and progress 0.5, it is 100 - 98 * 0.5 - 1 = 50.
            bottom = height - (height - density * (2 + 2 * focusFraction)) * progress - density * (1 + focusFraction)
            clipRect.set(paddingLeft.toFloat(), bottom, (width - paddingRight).toFloat(), height.toFloat())
            canvas.save()
            // Clipping below the level line fills only the part of the wedge under the current
            // value with the gradient.
            canvas.clipRect(clipRect)
            paint.alpha = (0xFF * openFraction).roundToInt()
            if (gradient != null) {
                paint.shader = gradient
                canvas.drawPath(path, paint)
                paint.shader = null
            }
            canvas.restore()
            val accent = ColorUtils.blendARGB(0xB2FFFFFF.toInt(), accentColor, focusFraction)
            canvas.save()
            canvas.clipPath(path)
            paint.color = ColorUtils.setAlphaComponent(accent, (openFraction * 255).toInt())
            // A bar 2 to 4 dp thick marks the level, clipped to the wedge and tinted toward the
            // accent color as focus grows.
            clipRect.top = bottom - density * (1 + focusFraction)
            clipRect.bottom = bottom + density * (1 + focusFraction)
            canvas.drawRect(clipRect, paint)
            canvas.restore()
            if (showPercent) {
                paint.color = Color.WHITE
                paint.alpha = (0xFF * (0.7f + 0.3f * focusFraction) * openFraction).toInt()
                paint.textSize = textSize * density
                val text = (progress * 100).roundToInt().toString()
                // The percent number sits on the bottom edge, right-aligned inside the padding.
                canvas.drawText(text, (width - paint.measureText(text) - paddingRight), height.toFloat(), paint)
            }
        }
        icon?.let { icon ->
            val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom)
            // Half the icon's side, shrinking from the full content size when closed to 30 percent
            // when fully open.
            val contentSize = ((0.3f + 0.7f * (1f - openFraction)) * size).roundToInt() / 2
            var centerX = width / 2
            var centerY = height / 2
            if (openFraction > 0f) {
                // While opening, the icon slides toward the left padding and to just below the
                // level line.
                centerY -= ((centerY - (bottom + density)) * openFraction).roundToInt()
                centerX -= ((centerX - paddingLeft) * openFraction).roundToInt()
            }
            icon.setBounds(centerX - contentSize, centerY - contentSize, centerX + contentSize, centerY + contentSize)
            var textColor = textColor
            if (focusFraction > 0f || openFraction > 0f) {
                val anim = max(openFraction, focusFraction)
                paint.color = ColorUtils.blendARGB(Color.WHITE, ColorUtils.blendARGB(Color.WHITE, accentColor, openFraction), focusFraction)
                paint.alpha = (anim * 0xFF).toInt()
                val iconRadius = max(icon.bounds.width(), icon.bounds.height()) / 2f
                val maxSize = min(width.toFloat(),height.toFloat()) / 2f - 16f * context.resources.displayMetrics.density
                val targetSize = (iconRadius.coerceAtMost(maxSize) + 16f * context.resources.displayMetrics.density)
                // The circle's radius grows with the larger of the open and focus fractions,
                // capped so it stays 16 dp inside the view.
                canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), iconRadius.coerceAtMost(maxSize) + ((0.3f + 0.7f * (1f - openFraction)) * targetSize - iconRadius.coerceAtMost(maxSize)) * anim, paint)
                // The icon and label turn darker as the light circle behind them appears.
                textColor = ColorUtils.blendARGB(textColor, Color.BLACK, anim)
            }
            // In speed mode, the label shows while open, or while closed whenever the speed is not
            // 1x.
            if (!showPercent && (openFraction > 0f || progressSpeed != 1f)){
                paint.textSize = textSize * density
                var speed = String.format("x%.1f", progressSpeed)
                // Locales that use a comma as the decimal separator would otherwise print x1,5.
                speed = speed.replace(",",".")
                val speedWidth = paint.measureText(speed)
                val leftText = (width - paddingRight - speedWidth)
                val bottomText = ((height + size) / 2f)

                canvas.save()
                if (openFraction < 1) {
                    // A closed label is drawn at 75 percent size, anchored at its right edge.
                    canvas.scale( 0.75f + 0.25f * openFraction,0.75f + 0.25f * openFraction, (width - paddingRight).toFloat(), bottomText)
                }
                var positionText = bottomText
                if (openFraction > 0f){
                    val alphaText = 0.7f
                    // Opening moves the label from just under the icon area down to the view's
                    // bottom edge.
                    positionText += (height - bottomText) * openFraction
                   // At 1x the blend starts from fully transparent, so the label fades in as the
                   // slider opens.
                   paint.color = ColorUtils.blendARGB(if (progressSpeed == 1f) 0 else textColor, ColorUtils.setAlphaComponent(Color.WHITE, (alphaText * 255).toInt()), openFraction)
                } else {
                    paint.color = textColor
                }
                canvas.drawText(speed,leftText,positionText,paint)
                canvas.restore()
            }
            icon.setTint(textColor)
            icon.draw(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A vertical fade from near-opaque white at the top to faint white at the bottom, used for
        // the filled part.
        gradient = LinearGradient(
            0f,
            0f,
            0f,
            height.toFloat(),
            0xEDFFFFFF.toInt(),
            0x25FFFFFF,
            Shader.TileMode.CLAMP
        )
        val density = resources.displayMetrics.density
        path.reset()
        // The wedge is as wide as the padded content at the top and narrows to 2 dp at the bottom
        // left, so higher values show a wider fill.
        path.moveTo(paddingLeft.toFloat(), 0f)
        path.lineTo((width - paddingRight).toFloat(), 0f)
        path.lineTo((paddingLeft + 2 * density), height.toFloat())
        path.lineTo(paddingLeft.toFloat(), height.toFloat())
        path.close()
    }

    companion object {
        const val INITIAL_VALUE = 0
    }
}
