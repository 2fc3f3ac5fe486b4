/*
 * Shows a full-screen waiting animation and, once an error is set, plays a closing animation and
 * shows the message until the user dismisses it. An outline path and a circle are fitted into a
 * centered square when the view is sized, and per frame draw() takes moving segments of both
 * through PathMeasure. A looping ValueAnimator drives fraction from 0 to 2. setError makes its
 * listener stop the loop, switch finish on and replay one final cycle. Touch and key input then
 * calls close().
 */
package tv.zaltato.android.v2.ui.common

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.animation.OvershootInterpolator

import androidx.annotation.AttrRes

import com.svgandroid.ParserHelper

import kotlin.jvm.JvmOverloads

import tv.zaltato.android.R
import tv.zaltato.android.data.Data
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.utils.V2Helper
import tv.zaltato.android.view.FullScreenPopUpView

class WorkingStubView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        @AttrRes defStyleAttr: Int = 0
) : FullScreenPopUpView(context, attrs, defStyleAttr) {
    val paint: Paint
    val drawable: Drawable
    val rect: Rect
    val rectF: RectF
    val animator: ValueAnimator
    val overshootInterpolator: OvershootInterpolator
    val path: Path = Path()
    val pathCircle: Path = Path()
    /**
     * Rebuilt on every frame from the segments cut out of path and pathCircle. It holds only the
     * bright moving part.
     */
    val pathOut: Path = Path()
    private var pathMeasure: PathMeasure
    private var circleMeasure: PathMeasure
    private var modeSetPin = false
    /**
     * When non-null, the animation ends in finish mode, the text is drawn under the figure and
     * input closes the view.
     */
    private var errorMessage: String? = null
    var m1dp = 0f

    private var size = 0f

    // сколько отображается от (0 до 2)
    private var fraction = 0f
        set(value) {
            // Values outside 0..2 and unchanged values are dropped, so only a real change triggers
            // invalidate().
            if (value == field || value < 0f || value > 2f) return
            field = value
            invalidate()
        }

    var startAngle = 0f
        set(it) {
            // Only one turn is removed: 400 becomes 40, but 800 becomes 440.
            field = if (it >= 360) it - 360 else it
        }
    var sweepAngle = 0f
        set(it) {
            field = if (it >= 360) it - 360 else it
        }

    public interface Listener {
    }

    var listener: Listener? = null

    private var touchedX = 0f
    private var touchedY = 0f

    var finish = false

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // The layer is limited to the clip bounds. The CLEAR pass in finish mode then erases
        // pixels only inside this layer, not the content under the view, and restore() composites
        // the result.
        rectF.set(canvas.clipBounds)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            canvas.saveLayer(rectF, null)
        else
            canvas.saveLayer(rectF, null, Canvas.ALL_SAVE_FLAG)

        if (finish) {
            pathOut.reset()
            if (fraction <= 1) {
                pathOut.reset()
                val len = pathMeasure.length
                // Both ends of the segment run ahead by an overshoot term. With len 1000 and
                // fraction 0.5, the interpolation gives 1.25, so phase is 87.5, offset is 587.5
                // and the segment covers 87.5..587.5.
                val phase = overshootInterpolator.getInterpolation(fraction) * len * 0.07f
                val offset = len * fraction + phase
                pathMeasure.getSegment(phase, offset, pathOut, true)
                // Past the path's end, the remainder is taken from distance 0, so the segment
                // wraps around the closed outline.
                if (offset > len) {
                    pathMeasure.getSegment(0f, offset - len, pathOut, true)
                }

                val lenCircle = circleMeasure.length
                val phaseCircle = overshootInterpolator.getInterpolation(fraction) * lenCircle * 0.16f
                val offsetCircle = lenCircle * fraction + phaseCircle
                circleMeasure.getSegment(phaseCircle, offsetCircle, pathOut, true)
                if (offsetCircle > lenCircle) {
                    circleMeasure.getSegment(0f, offsetCircle - lenCircle, pathOut, true)
                }

                paint.style = Paint.Style.STROKE
                // Dim track of the whole figure, drawn under the bright segment.
                paint.color = 0x26FFFFFF
                paint.strokeWidth = m1dp * 2f
                canvas.drawPath(path, paint)
                canvas.drawPath(pathCircle, paint)

                paint.style = Paint.Style.STROKE
                paint.color = 0xFFFFFFFF.toInt()
                paint.strokeWidth = m1dp * 6f
                canvas.drawPath(pathOut, paint)
            } else {
                paint.style = Paint.Style.FILL
                paint.color = 0xFFFFFFFF.toInt()
                // Alpha grows linearly from 38 at fraction 1 to 255 at fraction 2, fading the
                // filled figure in.
                paint.alpha = (217 * (fraction - 1) + 38).toInt()
                paint.strokeWidth = 0f
                paint.strokeWidth = m1dp * 6f + 18f * (fraction - 1)
                canvas.drawPath(path, paint)
                canvas.drawPath(pathCircle, paint)

                paint.style = Paint.Style.STROKE
                paint.color = 0xFF37474F.toInt()
                paint.strokeWidth = m1dp * 6f + 12f * (fraction - 1)
                // Erases a widening outline band out of the fill just drawn. The xfermode is reset
                // right after so the error text draws normally.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                canvas.drawPath(path, paint)
                canvas.drawPath(pathCircle, paint)
                paint.xfermode = null
            }
        } else {
            pathOut.reset()
            if (fraction < 1) {
                val len = pathMeasure.length
                val offset = len * 0.07f
                // The head moves from -7% to 93% of len while the tail moves from -7% to 14%. With
                // len 1000 and fraction 0.5, the head is at 430 and the tail at 35.
                val start = (-offset) + (len - offset - (-offset)) * fraction
                val end = (-offset) + (offset * 2 - (-offset)) * fraction

                // A negative tail wraps to the end of the path. At fraction 0.1 the tail is -49,
                // so 951..1000 is taken, plus 0..30 once the head is past 0.
                if (end < 0) {
                    pathMeasure.getSegment(end + len, if (start >= 0) len else start + len, pathOut, true)
                    if (start >= 0)
                        pathMeasure.getSegment(0f, start, pathOut, true)
                } else {
                    pathMeasure.getSegment(end, start, pathOut, true)
                }

                val lenCircle = circleMeasure.length
                val offsetCircle = lenCircle * 0.16f
                val startCircle = (-offsetCircle) + (lenCircle - offsetCircle - (-offsetCircle)) * fraction
                val endCircle = (-offsetCircle) + (lenCircle * 0.16f - (-offsetCircle)) * fraction

                if (endCircle < 0) {
                    circleMeasure.getSegment(endCircle + lenCircle, if (startCircle >= 0) lenCircle else startCircle + lenCircle, pathOut, true)
                    if (startCircle >= 0)
                        circleMeasure.getSegment(0f, startCircle, pathOut, true)
                } else {
                    circleMeasure.getSegment(endCircle, startCircle, pathOut, true)
                }
            } else {
                // Second half of the cycle: the head stays at 93% and the tail moves from 14% to
                // 93%. The segment shrinks to nothing at fraction 2, and it joins the first half
                // at fraction 1.
                val len = pathMeasure.length
                val offset = len * 0.93f
                val start = offset
                val end = 0.14f * len + (start - 0.14f * len) * (fraction - 1)
                pathMeasure.getSegment(end, start, pathOut, true)

                val lenCircle = circleMeasure.length
                val offsetCircle = lenCircle * 0.84f
                val startCircle = offsetCircle
                // The circle repeats the same scheme with 16% instead of 7%. Its tail goes from
                // 16% to 84%.
                val endCircle = lenCircle * 0.16f + (startCircle - lenCircle * 0.16f) * (fraction - 1)
                circleMeasure.getSegment(endCircle, startCircle, pathOut, true)
            }
            paint.style = Paint.Style.STROKE
            paint.color = 0x26FFFFFF
            paint.strokeWidth = m1dp * 2f
            canvas.drawPath(path, paint)
            canvas.drawPath(pathCircle, paint)

            paint.style = Paint.Style.STROKE
            paint.color = 0xFFFFFFFF.toInt()
            paint.strokeWidth = m1dp * 6f
            canvas.drawPath(pathOut, paint)
        }

        canvas.restore()

        errorMessage?.let {
            paint.color = 0xFFFFFFFF.toInt()
            paint.alpha = 221
            paint.style = Paint.Style.FILL
            paint.textSize = size / 12
            // Centered horizontally. The baseline is set size below the vertical center, plus the
            // height of rect.
            canvas.drawText(it, (width - paint.measureText(it)) / 2, height / 2 + size + rect.height(), paint)
        }
    }

    override fun onOpenFraction(animatedFraction: Float) {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            elevation = 30f
        // The animator loops until the view is detached, which cancels it.
        animator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator.cancel()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The figure takes a quarter of the shorter side. m1dp is then rescaled so stroke widths
        // follow the figure, not the density. On a 1080x1920 view, size is 270, m1dp is 0.9 and
        // the square starts at (405, 825).
        size = minOf(h.toFloat(), w.toFloat()) / 4f
        m1dp = size / 300f
        val x = (w - size) / 2
        val y = (h - size) / 2

        val rectF = RectF()
        // The current bounds are mapped onto the target square. Repeated size changes therefore
        // refit the already scaled outline instead of compounding the scale.
        path.computeBounds(rectF, true)
        val dst = RectF(x, y, x + size, y + size)

        val matrix = Matrix()
        matrix.setRectToRect(rectF, dst, Matrix.ScaleToFit.FILL)

        path.transform(matrix, path)

        pathCircle.reset()
        val bigSize = size / 4
        val centerX = x + size / 5
        val centerY = y + size / 2
        // The circle is regenerated instead of scaled. Its radius is size/4, it is centered a
        // fifth of size from the left edge, and starting at 180° puts distance 0 at its leftmost
        // point.
        pathCircle.addArc(RectF(centerX - bigSize, centerY - bigSize,
                centerX + bigSize, centerY + bigSize), 180f, 359.99f)
        pathCircle.close()

        // A PathMeasure keeps the geometry it was given, so both are rebuilt after the paths
        // change.
        pathMeasure = PathMeasure(path, true)
        circleMeasure = PathMeasure(pathCircle, true)

        invalidate()
    }

    /**
     * Consumes every key release. Only after an error does a key also close the view.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (errorMessage != null)
            close()
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // All touch events are consumed. Only a release after an error closes the view.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchedX = event.x
                touchedY = event.y
            }
            MotionEvent.ACTION_UP -> {
                if (errorMessage != null)
                    close()
            }
        }
        return true
    }

    fun close(res: Boolean = false, str: String = "") {
        // The auto-off state held by Data is reset before the popup's own close handling runs.
        Data.getInstance().resetAutoOff()
        onClose()
    }

    fun setError(message: String) {
        // Only marks the state. The animator listener reacts at the next repeat by ending the
        // loop.
        errorMessage = message
        invalidate()
    }

    init {
        m1dp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                1f,
                resources.displayMetrics
        )
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // A missing drawable fails construction with a NullPointerException.
        drawable = V2Helper.getDrawable(context, R.drawable.logo_atv) ?: throw NullPointerException()
        rect = Rect()
        rectF = RectF()
        animator = ValueAnimator()
        // The outline and circle are parsed from SVG path data in their own coordinates.
        // onSizeChanged later fits them to the view.
        ParserHelper.parse("M143 240c0 50-44 50-13 138 5 13 13 26 31 26 97 0 197-84 259-148 9-9 9-23 0-32-62-64-162-148-259-148-18 0-27 14-31 26-32 88 13 88 13 138z", path)

        ParserHelper.parse("M98 240c0-45 35-80 80-80s80 35 80 80-35 80-80 80-80-35-80-80z", pathCircle)

        paint.color = 0xffffffff.toInt()
        paint.alpha = 178

        paint.typeface = Typefaces.getTypefase(true, 3)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 8 * m1dp

        animator.addUpdateListener { fraction = it.animatedValue as Float }
        animator.duration = 2000
        // One cycle goes 0 to 2 over 2000 ms, so each unit of fraction lasts one second.
        animator.setFloatValues(0f, 2f)
        animator.repeatMode = ValueAnimator.RESTART
        animator.repeatCount = ValueAnimator.INFINITE
        animator.addListener(object : Animator.AnimatorListener {
            var cancel = false
            override fun onAnimationRepeat(animation: Animator?) {
                if (errorMessage != null) {
                    // With repeatCount 0 the current cycle becomes the last, and onAnimationEnd
                    // follows.
                    animator.repeatCount = 0
                }
            }

            override fun onAnimationEnd(animation: Animator?) {
                // при ошибке запускаем финальную анимацию заново с начала
                if (errorMessage != null && !finish)
                    // The restart is posted to the main looper so it runs after the end
                    // notification returns. Because finish is then true, the second end does not
                    // restart again, and the view keeps the last frame at fraction 2.
                    Handler(Looper.getMainLooper()).post {
                        fraction = 0f
                        finish = true
                        animator.start()
                    }
            }

            override fun onAnimationCancel(animation: Animator?) {
                cancel = true
            }

            override fun onAnimationStart(animation: Animator?) {
                cancel = false
            }

        })
        // These initial measures cover the unscaled paths. onSizeChanged replaces them.
        pathMeasure = PathMeasure(path, true)
        circleMeasure = PathMeasure(pathCircle, true)
        overshootInterpolator = OvershootInterpolator(3f)
    }
}
