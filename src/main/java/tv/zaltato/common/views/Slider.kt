/*
 * Draws a playback timeline with a track, a progress line, a pointer with a halo, an optional
 * preview thumbnail and an "elapsed / duration" label, and turns touch, D-pad and seek() input
 * into seeks. The player pushes its time in through position and duration. User input moves
 * pointerPosition instead, and dragging stays true for the whole gesture, so player updates move
 * only the progress line until the gesture ends. A burst of input reports onSeekStart once through
 * the listener, which must be a PlayerSeekListener. After a quiet delay it reports onSeekRelease
 * with the pointer time. The seek icons and text in that listener's fragment binding are updated
 * along the way.
 */
package tv.zaltato.common.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

import slider.KeyRepeatState
import slider.SeekListener
import slider.SeekValue
import slider.Thumbs

import player.PlayerSeekListener
import tv.zaltato.ui.main.MainPlayerFragment

import tv.zaltato.android.R

class Slider : View {
    /**
     * Runs focusFraction between 0 and 1 over 150 ms. That fraction scales the line widths, the
     * thumb, the halo and the preview in onDraw.
     */
    private val focusAnimator: ValueAnimator

    private val paint: Paint
    private val thumbBounds = RectF()
    private val thumbSourceRect = Rect()

    /**
     * The height asked for in onMeasure when the height spec is not exact.
     */
    private val contentHeight: Int
    private val thumbRadius: Int
    private val trackWidth: Float
    private val progressWidth: Float
    private val thumbWidth: Float
    private val thumbHeight: Float
    private val thumbPadding: Float
    private val thumbColor: Int
    private val haloColor: Int
    private val thumbBorderColor: Int
    private val trackColor: Int
    private val progressColor: Int

    private var durationText: String = DateUtils.formatElapsedTime(0)
    private var lineAnimator: ValueAnimator? = null
    private var seekJob: Job? = null
    private var pointerText: String = DateUtils.formatElapsedTime(0)
    /**
     * Holds the last D-pad key and its repeat count. It is cleared one second after the last
     * press.
     */
    private var keyRepeatState: KeyRepeatState? = null
    private var keyAnimationJob: Job? = null
    private var hasThumbs = false
    private var thumbJob: Job? = null

    /**
     * The setter invalidates, so a thumbnail that arrives from the loading coroutine is drawn at
     * once.
     */
    private var thumbBitmap: Bitmap? = null
        set(value) {
            field = value
            invalidate()
        }

    var listener: SeekListener? = null

    /** Reports each seek's end position to [onChange], through the seek listener of the player screen holding this bar. */
    fun setOnProgressChange(onChange: (Long) -> Unit) {
        // findFragment needs this view to sit inside a MainPlayerFragment's view hierarchy, so
        // call this only after the view is attached there.
        listener = PlayerSeekListener(FragmentManager.findFragment<MainPlayerFragment>(this), onChange)
    }

    // The thumbnails are kept along with whether they are available.
    var thumbs: Thumbs? = null
        set(value) {
            field = value
            hasThumbs = value != null
        }

    /**
     * On gaining focus the preview slot is synced to the pointer. The animation restarts from the
     * current fraction, so a focus change in mid-animation reverses smoothly instead of jumping.
     */
    private var focused = false
        set(value) {
            if (field != value) {
                field = value
                onFocus?.invoke(value)
                if (value) thumbPosition = (pointerPosition / 1000).toInt()
                focusAnimator.cancel()
                focusAnimator.setFloatValues(focusFraction, if (value) 1f else 0f)
                focusAnimator.start()
            }
        }
    /**
     * The new callback is called right away with the current focus state.
     */
    var onFocus: ((Boolean) -> Unit)? = null
        set(value) {
            field = value
            value?.invoke(focused)
        }

    private var focusFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    // Rounded down to a multiple of 10 seconds
    private var thumbPosition = 0
        set(value) {
            // Integer division buckets the seconds, for example 37 -> 30, so every second from 30
            // to 39 reuses one thumbnail. A new bucket cancels the pending load and clears the old
            // bitmap first. With no lifecycle owner found, no load starts.
            val rounded = value / 10 * 10
            if (field != rounded) {
                thumbJob?.cancel()
                thumbBitmap = null
                field = rounded

                thumbJob = findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                    thumbBitmap = thumbs?.getThumbnail(thumbPosition)
                }
            }
        }

    /**
     * The pointer time in milliseconds, shown by the thumb and the label. It differs from position
     * while the user is seeking. The preview follows it only while the view is focused.
     */
    private var pointerPosition = 0L
        set(value) {
            if (field != value) {
                field = value
                if (focused) thumbPosition = (value / 1000).toInt()
                pointerText = DateUtils.formatElapsedTime(value / 1000)
                invalidate()
            }
        }

    var position: Long = 0L
        set(value) {
            // Negative and unchanged values are ignored. While dragging, only the progress line
            // follows the player, and the pointer stays where the user put it.
            if (field != value && value >= 0L) {
                field = value
                setPositionLine(value)
                if (!dragging) pointerPosition = value
                else invalidate()
            }
        }

    var duration: Long = 0
        set(value) {
            // Negative values are ignored. While it is 0, onDraw draws only the bare track.
            if (field != value && value >= 0L) {
                field = value
                durationText = DateUtils.formatElapsedTime(value / 1000)
                invalidate()
            }
        }

    /**
     * Non-null only during a seek() burst. Setting it to null resets both seek amounts and hides
     * both overlays.
     */
    private var seekValue: SeekValue? = null
        set(value) {
            if (field != value) {
                field = value
                if (value == null) {
                    setBackwardSeek(0)
                    setForwardSeek(0)
                    setSeekForward(false)
                    setSeekBackward(false)
                } else {
                    value.delta.let { delta ->
                        listener?.let { listener ->
                            val seconds = delta / 1000
                            val absSeconds = abs(seconds)
                            // For example, a delta of 75000 ms gives 75 s and "1:15". A delta of
                            // -20000 gives ":20" in the backward text.
                            val durationString = if (absSeconds < 60) {
                                ":$absSeconds"
                            } else {
                                "%d:%02d".format(absSeconds / 60, absSeconds % 60)
                            }
                            listener as PlayerSeekListener
                            listener.fragment.let {
                                if (seconds > 0) it.binding.forwardSeekText.setText(durationString)
                                else if (seconds < 0) it.binding.backwardSeekText.setText(durationString)
                                else {
                                    it.binding.backwardSeekText.setText(durationString)
                                    it.binding.forwardSeekText.setText(durationString)
                                }
                            }

                            Unit
                        }

                        // A zero delta leaves both amounts unchanged, so the icons keep their last
                        // choice.
                        if (delta > 0) {
                            setForwardSeek(delta)
                        } else if (delta < 0) {
                            setBackwardSeek(abs(delta))
                        }
                        setSeekForward(delta > 0)
                        setSeekBackward(delta < 0)
                    }
                }
            }
        }

    /**
     * The time the progress line is drawn at. It trails position through setPositionLine's
     * animation.
     */
    private var linePosition: Long = 0L

    private var dragging = false

    private var forwardSeekVisible = false
    private var backwardSeekVisible = false

    private var forwardSeekAmount = 0
    private var backwardSeekAmount = 0

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        val animator = ValueAnimator()
        animator.addUpdateListener { focusFraction = it.animatedValue as Float }
        animator.duration = 150
        focusAnimator = animator

        val density = resources.displayMetrics.density

        // Sizes are in dp, scaled by density. At density 2 the thumb radius is 16 px and the
        // preview is 320 x 180 px.
        thumbRadius = (density * 8).roundToInt()
        trackWidth = density * 4
        progressWidth = density * 8
        thumbWidth = density * 160
        thumbHeight = density * 90
        thumbPadding = density * 2
        thumbColor = Color.WHITE
        haloColor = 0x80FFFFFF.toInt()
        thumbBorderColor = Color.BLACK
        trackColor = 0x80FFFFFF.toInt()
        progressColor = ContextCompat.getColor(context, R.color.red_timeline)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.textSize = resources.displayMetrics.scaledDensity * 16
        textPaint.typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        val bounds = Rect()
        textPaint.getTextBounds("0", 0, 1, bounds)
        val textHeight = bounds.height()

        paint = textPaint
        // Four thumb radii leave room for the halo circle below the label, plus the height of one
        // digit for the text.
        contentHeight = thumbRadius * 4 + textHeight
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            keyAnimationJob?.cancel()
            dragging = true
            // The count grows only while the same key is pressed again inside the one-second
            // window. The other key starts over at 0.
            val repeatState = keyRepeatState?.let {
                KeyRepeatState(keyCode, if (it.keyCode == keyCode) it.repeatCount + 1 else 0)
            } ?: KeyRepeatState(keyCode, 0)

            // Only the first press of a burst reports the seek start.
            if (repeatState.repeatCount == 0) (listener as PlayerSeekListener?)?.onSeekStart()

            // For example, the third press in a row has a repeat count of 2 and moves 3000 ms. The
            // result is clamped to the range 0 to duration.
            val step = 1000 * (1 + repeatState.repeatCount) // one more second with every repeat
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                val next = pointerPosition + step
                if (next < duration) pointerPosition = next else pointerPosition = duration
            } else {
                val prev = pointerPosition - step
                if (prev > 0L) pointerPosition = prev else pointerPosition = 0L
            }

            keyRepeatState = repeatState

            // Each press cancels the previous job above, so the release fires one second after the
            // last press of the burst.
            keyAnimationJob = loadThumbsAsync {
                delay(1000)
                keyRepeatState = null
                dragging = false
                (listener as PlayerSeekListener?)?.onSeekRelease(pointerPosition)
            }

            return true
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Up events for the arrows are consumed to match onKeyDown, so super gets only the
            // down-less events of other keys.
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both branches return the spec size, so the width always follows the parent.
        val desiredWidth = when (MeasureSpec.getMode(widthMeasureSpec)) {
            MeasureSpec.UNSPECIFIED, MeasureSpec.AT_MOST -> {
                MeasureSpec.getSize(widthMeasureSpec)
            }
            else -> {
                MeasureSpec.getSize(widthMeasureSpec)
            }
        }
        val desiredHeight = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.UNSPECIFIED, MeasureSpec.AT_MOST -> {
                // Without an exact height, the view asks for its content plus vertical padding.
                paddingTop + contentHeight + paddingBottom
            }
            else -> {
                MeasureSpec.getSize(heightMeasureSpec)
            }
        }

        setMeasuredDimension(desiredWidth, desiredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val bottomMargin = (thumbRadius * 2f)
        // The track runs two thumb radii above the bottom padding, leaving space for the halo.
        val y = (height - paddingBottom).toFloat() - bottomMargin

        val x0 = paddingLeft.toFloat()
        val x1 = (width - paddingRight).toFloat()
        val paint = paint

        paint.color = trackColor
        // The width grows from half to full as focus goes from 0 to 1. With a track width of 8 px
        // it is 4 px unfocused and 8 px focused.
        paint.strokeWidth = trackWidth / 2 * focusFraction + trackWidth / 2
        paint.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(x0, y, x1, y, paint)

        if (duration > 0L) {
            // Time maps linearly onto the track. With 1000 px of track, a duration of 100000 and a
            // line at 25000, the line ends at x0 + 250.
            val xp = (x1 - x0) / duration * linePosition + x0
            paint.color = progressColor
            paint.strokeWidth = progressWidth / 2 * focusFraction + progressWidth / 2
            canvas.drawLine(x0, y, xp, y, paint)

            paint.strokeWidth = 0f
            paint.strokeCap = Paint.Cap.BUTT
            val px = (x1 - x0) / duration * pointerPosition + x0
            // The thumb radius is half of thumbRadius unfocused and doubles with full focus. The
            // halo then reaches twice that. With thumbRadius 16 that gives 8, then 16, with a halo
            // of 32.
            var thumbX = thumbRadius / 2f
            if (focusFraction > 0f) {
                thumbX += thumbX * focusFraction
                val haloX = thumbX * focusFraction + thumbX

                if (hasThumbs) {
                    val bounds = thumbBounds
                    // The preview grows with focus. It is centred on the pointer with its bottom
                    // on the track.
                    bounds.set(
                        px - thumbWidth * focusFraction / 2,
                        y - thumbHeight * focusFraction,
                        thumbWidth * focusFraction / 2 + px,
                        y
                    )
                    paint.color = thumbBorderColor
                    // The preview is lifted above the halo. It is then shifted sideways to stay
                    // inside the view, checking the left edge first.
                    bounds.offset(0f, -haloX)
                    if (bounds.left < 0f) bounds.offset(-bounds.left, 0f)
                    else if (bounds.right > width) bounds.offset(width - bounds.right, 0f)
                    // The box is widened by the padding to draw the black border, then shrunk back
                    // so the bitmap fills only the inner area.
                    bounds.inset(-thumbPadding, -thumbPadding)
                    canvas.drawRect(bounds, paint)
                    bounds.inset(thumbPadding, thumbPadding)

                    thumbBitmap?.let { it ->
                        val w = it.width
                        val h = it.height
                        thumbSourceRect.set(0, 0, w, h)
                        // The whole bitmap is stretched into the preview box, whatever its aspect
                        // ratio.
                        canvas.drawBitmap(it, thumbSourceRect, bounds, paint)
                    }
                }

                paint.color = haloColor
                canvas.drawCircle(px, y, haloX, paint)
            }
            paint.color = thumbColor
            canvas.drawCircle(px, y, thumbX, paint)

            // The label is laid out right to left, ending at the track's right end. It reads
            // pointer time, then " / ", then duration, for example "01:05 / 45:00".
            val ty = y - thumbRadius * 1.5f
            val durationWidth = paint.measureText(durationText)
            var tx = x1 - durationWidth
            canvas.drawText(durationText, tx, ty, paint)

            tx -= paint.measureText(" / ")
            canvas.drawText(" / ", tx, ty, paint)

            tx -= paint.measureText(pointerText)
            canvas.drawText(pointerText, tx, ty, paint)
        }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        focused = gainFocus
    }

    /**
     * Every event is consumed. A press starts a seek and takes focus. Lifting or cancelling
     * reports the pointer time, then drops focus and dragging.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                setPositionByX(event.x)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                (listener as PlayerSeekListener?)?.onSeekRelease(pointerPosition)
                focused = false
                dragging = false
            }
            MotionEvent.ACTION_DOWN -> {
                focused = true
                dragging = true
                (listener as PlayerSeekListener?)?.onSeekStart()
                setPositionByX(event.x)
            }
        }

        return true
    }

    /**
     * The step grows with the distance from the burst's start: under 30 s of delta it is 5 s,
     * under 120 s it is 10 s, from 600 s on it is 60 s, and anything else is 30 s. For example,
     * starting at 100000, six forward calls give a delta of 30000, and the seventh call moves
     * 10000.
     */
    fun seek(forward: Boolean) {
        seekJob?.cancel()

        dragging = true
        if (seekValue == null) (listener as PlayerSeekListener?)?.onSeekStart()
        val delta = seekValue?.run { abs(delta) } ?: 0
        val step = if (delta < 30000) 5000 else if (delta >= 30000 && delta < 120000) 10000 else if (delta >= 600000) 60000 else 30000
        val signedStep = if (forward) step else -step
        // The burst's origin is kept in seekValue, so delta always measures from where the burst
        // began.
        val prevPosition = seekValue?.position ?: pointerPosition
        val nextPosition = pointerPosition + signedStep
        if (nextPosition < 0L) pointerPosition = 0L
        else if (nextPosition > duration) pointerPosition = duration
        else pointerPosition = nextPosition

        seekValue = SeekValue(prevPosition, (pointerPosition - prevPosition).toInt())

        // Each call cancels the previous job, so the release fires two seconds after the last
        // call.
        seekJob = loadThumbsAsync {
            delay(2000)
            (listener as PlayerSeekListener?)?.onSeekRelease(pointerPosition)
            dragging = false
            seekValue = null
        }
    }

    /**
     * Launches block on the view's lifecycle scope. When no lifecycle owner is found, it uses a
     * new scope on the Main dispatcher instead.
     */
    fun loadThumbsAsync(block: suspend CoroutineScope.() -> Unit): Job =
        (findViewTreeLifecycleOwner()?.lifecycleScope ?: CoroutineScope(Dispatchers.Main)).launch {
            block()
        }

    private fun setBackwardSeek(value: Int) {
        if (backwardSeekAmount != value) {
            backwardSeekAmount = value
            // The icon is picked by threshold. For example, 45000 gives the 30 icon, 12000 gives
            // the 10 icon, and anything under 10000 gives the 5 icon. The button and the overlay
            // icon are both updated, and only when the amount changes.
            val iconRes = if (value >= 30000) {
                R.drawable.ic_baseline_replay_30
            } else if (value >= 10000) {
                R.drawable.ic_baseline_replay_10
            } else R.drawable.ic_baseline_replay_5
            listener?.let { listener ->
                listener as PlayerSeekListener
                listener.fragment.binding.let {
                    it.backwardSeekButton.setDrawable(iconRes)
                    it.backwardSeekIcon.setImageResource(iconRes)
                }
                Unit
            }
        }
    }

    private fun setForwardSeek(value: Int) {
        if (forwardSeekAmount != value) {
            forwardSeekAmount = value
            // This mirrors setBackwardSeek with the forward icons and the forward views.
            val iconRes = if (value >= 30000) {
                R.drawable.ic_baseline_forward_30
            } else if (value >= 10000) {
                R.drawable.ic_baseline_forward_10
            } else R.drawable.ic_baseline_forward_5
            listener?.let { listener ->
                listener as PlayerSeekListener
                listener.fragment.binding.let {
                    it.forwardSeekButton.setDrawable(iconRes)
                    it.forwardSeekIcon.setImageResource(iconRes)
                }
                Unit
            }
        }
    }

    private fun setPositionByX(x: Float) {
        if (duration > 0L) {
            // x is clamped to the padded track. For example, with 1000 px of track and a duration
            // of 600000, a point 250 px in gives 250 / (1000 / 600000) = 150000 ms.
            val clamped = if (x < paddingLeft) paddingLeft.toDouble()
            else if (x > width - paddingRight) (width - paddingRight).toDouble()
            else x.toDouble()
            val position = clamped - paddingLeft
            val ratio = (width - paddingRight - paddingLeft).toDouble() / duration
            pointerPosition = (position / ratio).roundToLong()
        }
    }

    private fun setPositionLine(value: Long) {
        if (linePosition != value) {
            // A jump of a second or more animates over 100 ms when no animation is running, for
            // example 10000 to 15000. The animator feeds its values back through this method.
            // While an animation runs, a new value is applied at once, and the animator keeps
            // writing its own values until it ends.
            if (abs(value - linePosition) >= 1_000) {
                if (lineAnimator?.isRunning != true) {
                    lineAnimator?.cancel()
                    val animator = ValueAnimator.ofInt(0, (value - linePosition).toInt())
                    val prevPosition = linePosition
                    animator.addUpdateListener { animation ->
                        setPositionLine(prevPosition + (animation.animatedValue as Int))
                    }
                    animator.duration = 100
                    animator.start()
                    lineAnimator = animator
                    return
                }
            }

            linePosition = value
            invalidate()
        }
    }

    private fun setSeekBackward(value: Boolean) {
        if (backwardSeekVisible != value) {
            backwardSeekVisible = value
            listener?.let { listener ->
                listener as PlayerSeekListener
                listener.fragment.binding.let {
                    // The in-flight fades are cancelled first, so the newest target alpha wins.
                    it.backwardSeekIcon.animate().cancel()
                    it.backwardSeekText.animate().cancel()
                    it.backwardSeekIcon.animate().alpha(if (value) 1f else 0f)
                    it.backwardSeekText.animate().alpha(if (value) 1f else 0f)
                }
                Unit
            }
        }
    }

    private fun setSeekForward(value: Boolean) {
        if (forwardSeekVisible != value) {
            forwardSeekVisible = value
            listener?.let { listener ->
                listener as PlayerSeekListener
                listener.fragment.binding.let {
                    // This does the same for the forward icon and text.
                    it.forwardSeekIcon.animate().cancel()
                    it.forwardSeekText.animate().cancel()
                    it.forwardSeekIcon.animate().alpha(if (value) 1f else 0f)
                    it.forwardSeekText.animate().alpha(if (value) 1f else 0f)
                }
                Unit
            }
        }
    }
}
