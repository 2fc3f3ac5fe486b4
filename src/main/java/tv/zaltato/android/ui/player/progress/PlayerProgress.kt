/*
 * A seek bar view: a timeline drawn as the background and a draggable thumb child, driven by a
 * player state and the channel's EPG times. Setting playerState, epgTimes or channelId rebuilds a
 * TimelineDrawable.State in updateTimeline. That method also resets timeOffset, the absolute time
 * at the window's left edge. Key or touch input moves the thumb through moveThumb, which stores
 * the thumb's position and time (position plus timeOffset). Releasing the input calls commitSeek,
 * which sends that value to ChildLock.player.
 */
package tv.zaltato.android.ui.player.progress

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

import playerprogress.TimelineDrawable
import playerprogress.ThumbView
import playerprogress.TimelineUpdateListener

import tv.zaltato.android.R
import tv.zaltato.android.internal.Playlist

import player.ChildLock
import player.ChildLock.PlayerType

import androidx.core.content.ContextCompat.getColor

import kotlin.math.roundToLong

@SuppressLint("ClickableViewAccessibility")
class PlayerProgress(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    View.OnTouchListener {
    private val timelineDrawable: TimelineDrawable = TimelineDrawable(context)
    private val thumbView: ThumbView = ThumbView(context).apply {
        layoutParams = FrameLayout.LayoutParams(5, 5)
    }
    /**
     * Width of the live and timeshift window in ms: 3 × 3600 × 1000 = 10,800,000, i.e. three
     * hours.
     */
    private val epgWindowLength: Long = 3 * 3600 * 1000L
    /**
     * Timeshift depth of the current channel in ms; 0 when the channel has none or channelId is
     * not positive.
     */
    private var timeShiftLength: Long = 0

    /**
     * Absolute time at the start of the visible window; thumb position plus this gives the time
     * shown and seeked to.
     */
    private var timeOffset: Long = DEFAULT_ORIGIN.toLong()
    private var seekAnimator: ValueAnimator? = null
    private var lastTouchX = 0f

    private var canRewind = true

    /**
     * Forwarded to the thumb and redrawn without animation; updateTimeline reads these in array
     * order and stops early, so entries are expected sorted by start.
     */
    var epgTimes: Array<Pair<Long, Long>> = emptyArray<Pair<Long, Long>>()
        set(value) {
            field = value
            thumbView.setTimes(value)
            updateTimeline(false)
        }

    /**
     * The playlist shift is multiplied by 1000 to get ms, so a shift of 7200 becomes 7,200,000; an
     * unknown channel falls back to 0.
     */
    var channelId: Int = 0
        set(value) {
            field = value

            thumbView.channelId = value

            var shift = 0L
            if (value > 0) {
                shift = ((Playlist.getChannel(value)?.shift ?: 0) * 1000L)
            }

            setCurrentChannelTimeShiftLength(shift)
        }

    /**
     * Only the first non-null state after null is applied instantly; later changes animate.
     * Clearing the state re-enables seeking and drops any running animation, but keeps the last
     * timeline on screen.
     */
    internal var playerState: ChildLock.PlayerState? = null
        set(newState) {
            if (field != newState) {
                val needAnimate: Boolean = field != null
                field = newState

                if (newState != null) {
                    setCanRewind(newState.canRewind)
                    thumbView.setType(newState.type)
                    updateTimeline(needAnimate)
                } else {
                    setCanRewind(true)
                    if (seekAnimator != null) {
                        seekAnimator!!.cancel()
                        seekAnimator = null
                    }
                }
            }
        }

    init {
        background = timelineDrawable
        setClipChildren(false)
        addView(thumbView)
        isFocusable = true
        thumbView.setOnTouchListener(this)
    }

    private fun setCanRewind(value: Boolean) {
        if (canRewind != value) {
            canRewind = value
        }
    }

    private fun setCurrentChannelTimeShiftLength(value: Long) {
        if (timeShiftLength != value) {
            timeShiftLength = value
            timelineDrawable.setTimeshiftLength(value)
        }
    }

    /**
     * xDelta is in pixels and is applied to the thumb's centre, not its left edge. While a
     * visible, valid timeline is shown, the centre is clamped to the drawable's start and end x.
     * Otherwise it is clamped to 0..width. The stored position and time change only when the
     * timeline state is valid.
     */
    fun moveThumb(xDelta: Float, animationDuration: Long) {
        thumbView.animate().cancel()
        var position = thumbView.x + thumbView.getLayoutParams().width / 2 + xDelta

        var minPos: Float = 0f
        var maxPos: Float
        if (timelineDrawable.getTimelineState().isValid() &&
            timelineDrawable.getTimelineState().alpha > 0.0f
        ) {
            minPos = timelineDrawable.getStartX()
            maxPos = timelineDrawable.getEndX()
        } else {
            maxPos = width.toFloat()
        }

        if (position < minPos) {
            position = minPos
        }
        if (position > maxPos) {
            position = maxPos
        }

        if (timelineDrawable.getTimelineState().isValid()) {
            val progress = position / timelineDrawable.getWidth()
            thumbView.position = progress.roundToLong()
            thumbView.time = thumbView.position + timeOffset
        }

        // Any positive duration gives a short linear slide; zero, as used for touch drags, jumps
        // the thumb at once so it tracks the finger.
        if (animationDuration > 0) {
            thumbView.animate().x(position - thumbView.getLayoutParams().width / 2)
                .setDuration(50)
                .setInterpolator(LinearInterpolator())
                .start()
        } else {
            thumbView.x = position - (thumbView.getLayoutParams().width / 2).toFloat()
        }
    }

    /**
     * Does nothing without a player state. The thumb position is sent as an absolute time for live
     * types and as a relative seek for on-demand types.
     */
    fun commitSeek() {
        val curState = playerState ?: return

        val player = ChildLock.player
        when (curState.type) {
            PlayerType.LIVE, PlayerType.DEMO -> player.playFromTime(thumbView.position + timeOffset)
            PlayerType.TIMESHIFT -> {
                // The gap is the window space left over beside the timeshift range. For example, a
                // 3 h window with a 1 h shift gives a gap of 1 h. Positions below 2 h then play
                // from that time; anything later calls setShiftTime(-1).
                val gap = (timelineDrawable.getTimelineState().duration - timeShiftLength) / 2
                if (thumbView.position - gap < timeShiftLength) {
                    player.playFromTime(thumbView.position + timeOffset)
                } else {
                    player.setShiftTime(-1)
                }
            }

            PlayerType.VOD, PlayerType.CATCHUP, PlayerType.RECORD, PlayerType.NO_EPG ->
                player.seekTo(thumbView.position, "")
            // A programme that has not started has nothing to seek in.
            PlayerType.COMING_SOON -> {}
        }
    }

    /**
     * progress is a 0..1 fraction of the view width; the x is left alone while the thumb is
     * pressed so updates do not fight the user. The y always follows the timeline's centre line.
     */
    fun positionThumb(progress: Float) {
        if (!thumbView.isPressed) {
            thumbView.animate().cancel()
            thumbView.x = width * progress - (thumbView.getLayoutParams().width / 2).toFloat()
        }

        thumbView.y =
            timelineDrawable.centerY - (thumbView.getLayoutParams().height / 2).toFloat()
    }

    /**
     * Without a player state the timeline is left as it is. An invalid new state changes neither
     * the drawable nor the thumb.
     */
    fun updateTimeline(needAnimate: Boolean) {
        val curState = playerState ?: return

        val newState: TimelineDrawable.State = TimelineDrawable.State()

        thumbView.isTimeShift = curState.type == PlayerType.TIMESHIFT

        when (curState.type) {
            PlayerType.TIMESHIFT -> {
                val time = System.currentTimeMillis()
                newState.duration = epgWindowLength
                // "now" sits at this offset from the start of the visible window
                newState.offset = epgWindowLength / 2 + timeShiftLength / 2
                timeOffset = time - newState.offset
                // Gathers programme boundaries from the window start on, as (absolute, relative)
                // pairs. It marks the programme that contains the playing time as
                // startTime..endTime. It stops after the first programme that ends past now, which
                // is timeOffset + offset.
                val channelTimes: MutableList<Pair<Long, Long>> = ArrayList()
                val pT = curState.startTime + curState.position
                for (i in epgTimes) {
                    if (i.first >= timeOffset) {
                        if (i.first <= pT && i.second > pT) {
                            newState.startTime = i.first - timeOffset
                            newState.endTime = i.second - timeOffset
                        }

                        channelTimes.add(Pair(i.first, i.first - timeOffset))
                        if (i.second > timeOffset + newState.offset) {
                            channelTimes.add(Pair(i.second, i.second - timeOffset))
                            break
                        }
                    }
                }
                newState.setTimes(channelTimes.toTypedArray<Pair<Long, Long>>())
                // Moves the marker back from now by how far playback trails the live edge,
                // duration minus position.
                newState.offset -= curState.duration - curState.position
                if (timeShiftLength > 0) {
                    // The shift range as a fraction of the window: a 1 h shift in a 3 h window
                    // gives 0.333.
                    newState.scale = (timeShiftLength.toDouble() / newState.duration).toFloat()
                }
                newState.alpha = 1.0f
                // -0x1 is the ARGB int 0xFFFFFFFF, opaque white.
                newState.color = -0x1
            }

            // Same layout as the timeshift case, but the marker stays at now because playback is
            // live.
            PlayerType.LIVE, PlayerType.COMING_SOON, PlayerType.DEMO -> {
                val time = System.currentTimeMillis()
                newState.duration = epgWindowLength
                newState.offset = epgWindowLength / 2 + timeShiftLength / 2
                timeOffset = time - newState.offset
                if (timeShiftLength > 0) {
                    newState.scale = (timeShiftLength.toDouble() / newState.duration).toFloat()
                }
                val channelTimes: MutableList<Pair<Long, Long>> = ArrayList()
                val pT = curState.startTime + curState.position
                for (i in epgTimes) {
                    if (i.first >= timeOffset) {
                        if (i.first <= pT && i.second > pT) {
                            newState.startTime = i.first - timeOffset
                            newState.endTime = i.second - timeOffset
                        }

                        channelTimes.add(Pair(i.first, i.first - timeOffset))
                        if (i.second > timeOffset + newState.offset) {
                            channelTimes.add(Pair(i.second, i.second - timeOffset))
                            break
                        }
                    }
                }
                newState.setTimes(channelTimes.toTypedArray<Pair<Long, Long>>())

                newState.alpha = 1.0f
                newState.color = -0x1
            }

            // On-demand content spans its own duration with the marker at the playback position.
            // Scale and segments are carried over from the current drawable state. Alpha 0 hides
            // the timeline, so moveThumb then clamps to the view width instead.
            PlayerType.VOD, PlayerType.CATCHUP, PlayerType.RECORD, PlayerType.NO_EPG -> {
                newState.duration = curState.duration
                newState.endTime = curState.position
                newState.offset = curState.position
                newState.scale = timelineDrawable.getTimelineState().scale
                newState.setTimes(timelineDrawable.getTimelineState().segments)
                newState.alpha = 0.0f
                newState.color = getColor(context, R.color.red_timeline)
            }
        }

        if (newState.isValid()) {
            // A newer state replaces any unfinished transition rather than running two animators
            // at once.
            if (seekAnimator != null) {
                seekAnimator!!.cancel()
            }
            positionThumb((newState.offset.toDouble() / newState.duration).toFloat())
            // The animated path hands both the old and new states to TimelineUpdateListener over
            // 200 ms. The direct path sets the state, redraws and places the thumb again once the
            // new state is in place.
            if (needAnimate) {
                val oldState: TimelineDrawable.State = timelineDrawable.getTimelineState()
                val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
                animator.addUpdateListener(TimelineUpdateListener(this, newState, oldState))
                animator.setDuration(200)
                animator.start()
                seekAnimator = animator
            } else {
                seekAnimator = null
                timelineDrawable.setState(newState)
                timelineDrawable.invalidateSelf()
                positionThumb((newState.offset.toDouble() / newState.duration).toFloat())
            }
        }
    }

    /**
     * On gaining focus, the stored position is recomputed from where the thumb sits now, so a key
     * press starts from the visible spot. The toLong here truncates where moveThumb rounds.
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)

        if (gainFocus) {
            thumbView.position =
                ((thumbView.x + thumbView.getLayoutParams().width / 2) / timelineDrawable.getWidth()).toLong()
            thumbView.time = thumbView.position + timeOffset
        }

        thumbView.setFocus(gainFocus)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Each repeat moves further: at density 2, the first press moves 2 px and the tenth
            // repeat moves 20 px. The thumb is marked pressed even when seeking is blocked, and
            // the key is consumed either way.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (canRewind) {
                    moveThumb(
                        -resources.displayMetrics.density * (event.repeatCount + 1),
                        ViewConfiguration.getKeyRepeatDelay().toLong()
                    )
                }
                thumbView.isPressed = true
                return true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (canRewind) {
                    moveThumb(
                        resources.displayMetrics.density * (event.repeatCount + 1),
                        ViewConfiguration.getKeyRepeatDelay().toLong()
                    )
                }
                thumbView.isPressed = true
                return true
            }

            else -> return super.onKeyDown(keyCode, event)
        }
    }

    /**
     * The seek is committed only on release, so holding the key moves just the thumb;
     * positionThumb skips the x while the thumb is pressed.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (canRewind) {
                    commitSeek()
                }
                thumbView.isPressed = false
                return true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (canRewind) {
                    commitSeek()
                }
                thumbView.isPressed = false
                return true
            }

            else -> return super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Only height changes reposition the thumb. The call is posted so it runs after this layout
     * pass, once the drawable's size and centre are updated.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        if (h != oldh) {
            post {
                positionThumb(thumbView.position.toFloat() / timelineDrawable.getWidth())
            }
        }
    }

    /**
     * The listener is set on the thumb only. Raw screen x is used because the thumb's own
     * coordinates shift as it moves, which would distort the delta.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            // Captures the start point and syncs the stored position with the thumb's current
            // place before any drag.
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.rawX
                thumbView.setFocus(true)
                thumbView.isPressed = true
                thumbView.position =
                    ((thumbView.x + thumbView.getLayoutParams().width / 2) / timelineDrawable.getWidth()).toLong()
                thumbView.time = thumbView.position + timeOffset
            }

            MotionEvent.ACTION_MOVE -> {
                if (canRewind) {
                    moveThumb(event.rawX - lastTouchX, 0)
                    lastTouchX = event.rawX
                }

                // Stops parents such as scrolling containers from taking over the gesture
                // mid-drag.
                requestDisallowInterceptTouchEvent(true)
                return true
            }

            // Cancel commits just like a normal lift, so an interrupted drag still seeks to
            // wherever the thumb was left.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (canRewind) {
                    commitSeek()
                }
                thumbView.setFocus(false)
                thumbView.isPressed = false
            }
        }

        // Every event is consumed, so the thumb gets the whole gesture from down to up.
        requestDisallowInterceptTouchEvent(true)
        return true
    }

    companion object {

        /**
         * Starting value for timeOffset until the first live or timeshift layout sets it.
         */
        const val DEFAULT_ORIGIN = 0
    }
}
