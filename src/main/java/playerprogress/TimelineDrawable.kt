package playerprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * The player's timeline bar: a track across the bounds, the part played up to [State.offset], the
 * span the player can seek in (the share [State.scale] of the window, centred), and the programmes'
 * borders ([State.segments]) with the playing programme ([State.startTime]..[State.endTime]) in
 * [State.color] at [State.alpha]. Times are ms from the window's start.
 */
class TimelineDrawable(context: Context) : Drawable() {
    /** One picture of the timeline; valid once it has a duration. */
    class State {
        var duration = 0L
        var offset = 0L
        var startTime = -1L
        var endTime = -1L
        var scale = 0f
        var alpha = 0f
        var color = 0
        var segments: Array<Pair<Long, Long>> = emptyArray()

        fun setTimes(times: Array<Pair<Long, Long>>) {
            segments = times
        }

        fun isValid() = duration > 0
    }

    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var state = State()
    private var timeshiftLength = 0L
    private var drawableAlpha = 255

    fun getTimelineState() = state

    fun setState(value: State) {
        state = value
    }

    fun setTimeshiftLength(value: Long) {
        timeshiftLength = value
        invalidateSelf()
    }

    val centerY: Float get() = bounds.exactCenterY()

    fun getWidth(): Float = bounds.width().toFloat()

    /** The left end of the span the player can seek in. */
    fun getStartX(): Float = bounds.left + getWidth() * (1 - state.scale) / 2

    fun getEndX(): Float = bounds.left + getWidth() * (1 + state.scale) / 2

    private fun x(time: Long) = bounds.left + getWidth() * time / state.duration

    override fun draw(canvas: Canvas) {
        if (!state.isValid()) return
        val y = centerY
        paint.strokeWidth = 3 * density
        paint.color = 0x66FFFFFF
        paint.alpha = paint.alpha * drawableAlpha / 255
        canvas.drawLine(bounds.left.toFloat(), y, bounds.right.toFloat(), y, paint)
        if (state.scale > 0 && state.alpha > 0) {
            paint.color = 0xAAFFFFFF.toInt()
            paint.alpha = paint.alpha * drawableAlpha / 255
            canvas.drawLine(getStartX(), y, getEndX(), y, paint)
        }
        paint.color = state.color
        paint.alpha = paint.alpha * drawableAlpha / 255
        canvas.drawLine(bounds.left.toFloat(), y, x(state.offset), y, paint)
        paint.alpha = (state.alpha * drawableAlpha).toInt()
        if (state.startTime >= 0 && state.endTime > state.startTime) {
            paint.strokeWidth = 5 * density
            canvas.drawLine(x(state.startTime), y, x(state.endTime), y, paint)
        }
        paint.strokeWidth = density
        for (segment in state.segments) {
            canvas.drawLine(x(segment.second), y - 4 * density, x(segment.second), y + 4 * density, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
        drawableAlpha = alpha
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
