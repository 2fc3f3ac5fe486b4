package playerui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt
import tv.zaltato.android.R

/**
 * The K3 player's foreground: dims a blocked or locked picture, shows the state icon (lock,
 * pause, cast), a loading arc, the mute and mobile-data notes, and the seek indicators in [actions].
 */
class PlayerOverlay(val context: Context) : Drawable() {
    var cast = false
    var blockMobile = false
    var mute = false
    var pause = false
    var blocked = false
    var progress = false
    var locked = false
    /** Hides the state icons (the controls are hidden); seek indicators still show. */
    var hidden = false

    private val density = context.resources.displayMetrics.density
    val iconSize = (48 * density).roundToInt()
    val gap = (16 * density).roundToInt()
    val seekOffset = (24 * density).roundToInt()
    /** The icons' vertical place in 32nds of the height. */
    val topMargin = 16

    val actions: MutableList<Action> = CopyOnWriteArrayList()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        textSize = 16 * density
        textAlign = Paint.Align.CENTER
    }
    private val arc = RectF()
    private var overlayAlpha = 255

    abstract inner class Action {
        /** Draws the action at [now]; false once it is over and can be dropped. */
        abstract fun draw(canvas: Canvas, now: Long): Boolean
    }

    /** A seek arrow, shown [SHOW_MS] after the last step in its [forward] direction, then faded out. */
    inner class Seek(private val drawable: Drawable, private var steps: Int, val forward: Boolean) : Action() {
        private var lastStep = SystemClock.uptimeMillis()
        private var hiding = false

        /** Takes another step in this direction; false once the indicator is fading out. */
        fun merge(duration: Int, direction: Int): Boolean {
            if (hiding) return false
            steps += direction
            lastStep = SystemClock.uptimeMillis()
            invalidateSelf()
            return true
        }

        fun hide() {
            if (!hiding) {
                hiding = true
                lastStep = SystemClock.uptimeMillis() - SHOW_MS
                invalidateSelf()
            }
        }

        val shown get() = !hiding

        override fun draw(canvas: Canvas, now: Long): Boolean {
            val age = now - lastStep
            if (age >= SHOW_MS + FADE_MS) return false
            val alpha = if (age <= SHOW_MS) 255 else (255 * (SHOW_MS + FADE_MS - age) / FADE_MS).toInt()
            drawable.alpha = alpha
            drawable.draw(canvas)
            paint.color = 0xffffff or (alpha shl 24)
            canvas.drawText("${kotlin.math.abs(steps) * 5}", drawable.bounds.exactCenterX(), drawable.bounds.bottom + seekOffset.toFloat(), paint)
            return true
        }
    }

    /** Fades out every seek indicator still shown; false when there was none. */
    fun hideSeek(): Boolean {
        var any = false
        for (action in actions) {
            if (action is Seek && action.shown) {
                action.hide()
                any = true
            }
        }
        return any
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val save = if (overlayAlpha < 255) canvas.saveLayerAlpha(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), overlayAlpha) else canvas.save()
        if (blocked || locked || blockMobile) {
            canvas.drawColor(0xb0000000.toInt())
        }
        val cx = b.exactCenterX()
        val cy = b.top + b.height() * topMargin / 32f
        if (!hidden) {
            val icon = when {
                locked || blocked -> R.drawable.ic_lock_white_24px
                cast -> R.drawable.cast_conn
                pause -> R.drawable.ic_pause_circle
                else -> 0
            }
            if (icon != 0) {
                ContextCompat.getDrawable(context, icon)?.let {
                    it.setBounds((cx - iconSize / 2).toInt(), (cy - iconSize / 2).toInt(), (cx + iconSize / 2).toInt(), (cy + iconSize / 2).toInt())
                    it.draw(canvas)
                }
            }
            paint.color = -0x1
            val note = when {
                blockMobile -> R.string.player_overlay_mobile
                mute -> R.string.player_overlay_mute
                else -> 0
            }
            if (note != 0) {
                canvas.drawText(context.getString(note), cx, cy + iconSize + gap, paint)
            }
        }
        if (progress) {
            // A quarter arc turning once a second.
            val angle = (SystemClock.uptimeMillis() % 1000) * 360f / 1000
            arc.set(cx - iconSize / 2f, cy - iconSize / 2f, cx + iconSize / 2f, cy + iconSize / 2f)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 4 * density
            paint.color = -0x1
            canvas.drawArc(arc, angle, 90f, false, paint)
            paint.style = Paint.Style.FILL
        }
        val now = SystemClock.uptimeMillis()
        actions.removeAll { !it.draw(canvas, now) }
        canvas.restoreToCount(save)
        if (progress || actions.isNotEmpty()) {
            invalidateSelf()
        }
    }

    override fun setAlpha(alpha: Int) {
        overlayAlpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        const val SHOW_MS = 1000L
        const val FADE_MS = 300L
    }
}
