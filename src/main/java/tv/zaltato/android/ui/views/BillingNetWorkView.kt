/*
 * Shows a full-screen popup that animates a white stroke tracing two shapes: an outline parsed
 * from SVG path data and a circle. Once setError is called, it switches to a single trace-and-fill
 * finish and shows the message below the shapes. A ValueAnimator drives fraction from 0 to 2 every
 * 2000 ms, repeating forever. setFraction stores the value and invalidates, and draw picks a phase
 * from fraction and the finish flag. onSizeChanged fits both shapes to the view and rebuilds their
 * PathMeasures, so draw's geometry depends on it having run. After an error, the animator listener
 * stops the looping, restarts the animator once with finish set, and a later key-up or touch-up
 * closes the popup.
 */
package tv.zaltato.android.ui.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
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
import tv.zaltato.android.R
import tv.zaltato.android.data.Data
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.utils.V2Helper
import tv.zaltato.android.view.FullScreenPopUpView

@SuppressLint("ViewConstructor")
internal class BillingNetWorkView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        @AttrRes defStyleAttr: Int = 0
) : FullScreenPopUpView(context, attrs, defStyleAttr) {
    var listener: Listener? = null
    /**
     * Wraps the value by one turn only when it is at least 360, so 370 becomes 10; smaller and
     * negative values are stored unchanged.
     */
    var startAngle:Float = 0f
            set(value) {
                field = if (value >= 360f) value - 360f else value
            }

    var sweepAngle:Float = 0f
            set(value) {
                field = if (value >= 360f) value - 360f else value
            }

    private var touchedY: Float = 0f
    private var touchedX: Float = 0f
    /**
     * Set in onSizeChanged to a quarter of the view's smaller side. The outline is fitted into a
     * square of this side, and it also sets the message text size.
     */
    private var size: Float = 0f
    private var modeSetPin = false
    /**
     * Starts as one dp in pixels, but onSizeChanged replaces it with size/300, so stroke widths
     * follow the view size rather than the density.
     */
    var m1dp: Float = 0f
    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val drawable: Drawable
    val rect = Rect()
    val rectF = RectF()
    val animator = ValueAnimator()
    val path = Path()
    val pathCircle = Path()
    val pathOut = Path()
    /**
     * Animator value in 0..2; draw treats 0..1 as the first phase and 1..2 as the second.
     */
    private var fraction: Float = 0f
    /**
     * Measures the path as it was when the measure was created, so it is recreated every time path
     * is transformed.
     */
    private var pathMeasure: PathMeasure
    private var circleMeasure: PathMeasure

    val overshootInterpolator: OvershootInterpolator = OvershootInterpolator(3f)
    /**
     * Makes draw use the error finish drawing; it is set on the main thread just before the final
     * run starts.
     */
    var finish:Boolean = false
    private var errorMessage:String? = null
    init {
        m1dp = context.run {
            resources!!.let {
                val r = it!!.displayMetrics
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, r)
            }
        }
        drawable = V2Helper.getDrawable(context, R.drawable.logo_atv)!!
        // Parsed coordinates are in the data's own units until onSizeChanged maps them into the
        // view.
        ParserHelper.parse("M143 240c0 50-44 50-13 138 5 13 13 26 31 26 97 0 197-84 259-148 9-9 9-23 0-32-62-64-162-148-259-148-18 0-27 14-31 26-32 88 13 88 13 138z", path)
        // onSizeChanged replaces this shape with an arc sized to the view.
        ParserHelper.parse("M98 240c0-45 35-80 80-80s80 35 80 80-35 80-80 80-80-35-80-80z", pathCircle)

        paint.color = Color.WHITE
        paint.alpha = (255 * 0.7).toInt()

        paint.typeface = Typefaces.getTypefase(true, 3)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = m1dp * 8

        animator.addUpdateListener {
            setFraction(it.animatedValue as Float)
        }


        animator.duration = 2000
        // With values 0..2 over 2000 ms, each unit of fraction lasts one second.
        animator.setFloatValues(0f, 2f)

        animator.repeatMode = ValueAnimator.RESTART
        animator.repeatCount = ValueAnimator.INFINITE
        animator.addListener(object : Animator.AnimatorListener {
            // onAnimationEnd also fires after a cancel, so this flag stops a cancelled animator
            // from being restarted into the finish run.
            var cancel = false
            override fun onAnimationRepeat(animation: Animator?) {
                // stop looping once an error is shown, so the finishing animation can run
                if(errorMessage!=null){
                    // With no repeats left, the current run ends normally and onAnimationEnd can
                    // start the finish run.
                    animator.repeatCount = 0
                }
            }

            // The restart is posted to the main looper rather than made inside the end callback.
            // finish is set before start so the new run draws the finish phase, and repeatCount is
            // still 0, so that run plays once.
            override fun onAnimationEnd(animation: Animator?) {
                if(errorMessage!=null && !finish && !cancel) {
                    Handler(Looper.getMainLooper()).post {
                        setFraction(0f)
                        finish = true
                        animator.start()
                    }
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
                cancel = true
            }

            override fun onAnimationStart(animation: Animator?) {
                cancel = false
            }

        })

        pathMeasure = PathMeasure(path, true)
        circleMeasure = PathMeasure(pathCircle, true)
    }

    /**
     * Values equal to the current one or outside 0..2 are dropped, so a frame is invalidated only
     * when the drawing would change.
     */
    private fun setFraction(value: Float) {
        if(value != fraction && value in 0.0f..2.0f) {
            fraction = value
            invalidate()
        }
    }


    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // The offscreen layer limits the CLEAR drawing below to this view's own shapes, instead of
        // erasing what super.draw painted.
        rectF.set(canvas.clipBounds)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            canvas.saveLayer(rectF, null)
        else
            @Suppress("DEPRECATION")
            canvas.saveLayer(rectF, null, Canvas.ALL_SAVE_FLAG)
        if(finish){
            // error state: trace the outline once, then fill it in
            pathOut.reset()
            if (fraction <= 1f) {
                pathOut.reset()

                val pathLength = pathMeasure.length
                val circleLength = circleMeasure.length


                // The start offset follows an OvershootInterpolator(3f), so it runs past
                // 0.07·length before settling. At fraction 1 the end is length + off, which is
                // split into off..length plus 0..off to wrap the closed path.
                var off = pathLength * 0.07f*overshootInterpolator.getInterpolation(fraction)
                if (fraction * pathLength + off > pathLength) {
                    pathMeasure.getSegment(off, fraction * pathLength + off, pathOut, true)
                    pathMeasure.getSegment(0f, fraction * pathLength + off - pathLength, pathOut, true)
                } else {
                    pathMeasure.getSegment(off, fraction * pathLength + off, pathOut, true)
                }

                // Same wrapping for the circle with a 0.16 share of its length.
                off = circleLength * 0.16f*overshootInterpolator.getInterpolation(fraction)
                if (fraction * circleLength + off > circleLength) {
                    circleMeasure.getSegment(off, fraction * circleLength + off, pathOut, true)
                    circleMeasure.getSegment(0f, fraction * circleLength + off - circleLength, pathOut, true)
                } else {
                    circleMeasure.getSegment(off, fraction * circleLength + off, pathOut, true)
                }

                paint.style = Paint.Style.STROKE
                // Keeps white's RGB and sets alpha to 0x27, a faint track under the moving stroke.
                paint.color = Color.WHITE and 0x27ffffff
                paint.strokeWidth = m1dp * 2
                canvas.drawPath(path, paint)
                canvas.drawPath(pathCircle, paint)

                paint.style = Paint.Style.STROKE
                paint.color = Color.WHITE
                paint.strokeWidth = m1dp * 6
                canvas.drawPath(pathOut, paint)
            } else {
                paint.style = Paint.Style.FILL
                paint.color = Color.WHITE
                // Alpha ramps from 38 at fraction 1 to 255 at fraction 2; at 1.5 it is 146.
                paint.alpha = ((fraction - 1f) * (255 - 38) + 38).toInt()
                paint.strokeWidth = 0f
                paint.strokeWidth = ((fraction - 1f) * 18 + 6 * m1dp)
                canvas.drawPath(path, paint)
                canvas.drawPath(pathCircle, paint)

                paint.style = Paint.Style.STROKE
                paint.color = 0xFF37474F.toInt()
                paint.strokeWidth = ((fraction - 1f) * 12 + 6 * m1dp)
                // Erases a band along both outlines inside the layer, widening as fraction rises
                // past 1.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                canvas.drawPath(path, paint)
                canvas.drawPath(pathCircle, paint)
                // Reset so the message text and later frames paint normally.
                paint.xfermode = null
            }
        }else {

            pathOut.reset()

            if (fraction < 1f) {
                val pathLength = pathMeasure.length
                val circleLength = circleMeasure.length
                val pathGap = pathLength * 0.07f
                val pathFrom = -pathGap
                // With pathLength = 1000, pathGap = 70. At fraction 0 both ends are -70, an empty segment. At
                // fraction 1 the segment is 140..930, the same range the 1..2 branch starts from,
                // so the two phases join without a jump.
                val pathStart = (2 * pathGap - pathFrom) * fraction + pathFrom
                val pathEnd = (pathLength - pathGap - pathFrom) * fraction + pathFrom

                val circleGap = circleLength * 0.16f
                val circleFrom = -circleGap
                // Same scheme for the circle: at fraction 1 the segment reaches 0.16·circleLength..0.84·circleLength,
                // where the second phase starts.
                val circleStart = (circleGap - circleFrom) * fraction + circleFrom
                val circleEnd = (circleLength - circleGap - circleFrom) * fraction + circleFrom

                // a segment with a negative start wraps around the end of the closed path
                if (pathStart < 0) {
                    // At fraction 0, pathStart and pathEnd are both -70 (for length 1000), giving
                    // the empty segment 930..930. Once pathEnd turns positive, the tail up to the
                    // path end is joined by 0..pathEnd.
                    pathMeasure.getSegment(pathStart + pathLength, if (pathEnd < 0) pathEnd + pathLength else pathLength, pathOut, true)
                    if (pathEnd >= 0) {
                        pathMeasure.getSegment(0f, pathEnd, pathOut, true)
                    }
                } else {
                    pathMeasure.getSegment(pathStart, pathEnd, pathOut, true)
                }

                if (circleStart < 0) {
                    circleMeasure.getSegment(circleStart + circleLength, if (circleEnd < 0) circleEnd + circleLength else circleLength, pathOut, true)
                    if (circleEnd >= 0) {
                        circleMeasure.getSegment(0f, circleEnd, pathOut, true)
                    }
                } else {
                    circleMeasure.getSegment(circleStart, circleEnd, pathOut, true)
                }
            } else {
                // 0.14 is twice the first phase's 0.07 gap, so this phase starts where the first
                // one ended.
                val startRatio = 0.14f
                val pathEnd = pathMeasure.length * 0.93f
                val pathFrom = pathMeasure.length * startRatio
                // pathStart moves from 0.14·pathLength up to 0.93·pathLength while the end stays fixed, so the stroke
                // shrinks to nothing at fraction 2.
                val pathStart = pathFrom + (pathEnd - pathFrom) * (fraction - 1f)

                pathMeasure.getSegment(pathStart, pathEnd, pathOut, true)

                // 0.84 and 0.16 match the circle's first-phase end range.
                val circleEnd = circleMeasure.length * 0.84f
                val circleFrom = circleMeasure.length * 0.16f
                val circleStart = circleFrom + (circleEnd - circleFrom) * (fraction - 1f)
                circleMeasure.getSegment(circleStart, circleEnd, pathOut, true)
            }

            // The full outlines are drawn faintly under the moving stroke in both phases.
            paint.style = Paint.Style.STROKE
            paint.color = Color.WHITE and 0x27ffffff
            paint.strokeWidth = m1dp * 2
            canvas.drawPath(path, paint)
            canvas.drawPath(pathCircle, paint)

            paint.style = Paint.Style.STROKE
            paint.color = Color.WHITE
            paint.strokeWidth = m1dp * 6
            canvas.drawPath(pathOut, paint)
        }
        // Composites the layer, so the message text is drawn outside it.
        canvas.restore()

        if(errorMessage!=null){
            paint.color = Color.WHITE
            paint.alpha = (255 * 0.87).toInt()

            paint.style = Paint.Style.FILL
            paint.textSize = size/12
            // Centres the text horizontally and puts its baseline size plus rect's height below
            // the vertical centre.
            canvas.drawText(errorMessage!!, (width - paint.measureText(errorMessage!!))/2, height/2 + size + rect.height(), paint)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The animation runs only while attached. cancel() on detach marks the listener cancelled,
        // so no restart follows.
        animator.start()

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator.cancel()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // For a 1920×1080 view, size is 270 and m1dp is 0.9.
        size = Math.min(h, w).toFloat() / 4

        m1dp = size / 300
        // scale it to fit
        val matrix = Matrix()
        val centerX = (w - size) / 2
        val centerY = (h - size) / 2
        val scaleRect = RectF()
        path.computeBounds(scaleRect, true)
        val r = RectF(centerX, centerY, centerX + size, centerY + size)
        // FILL stretches the outline's bounds to the square without keeping its aspect ratio, and
        // the path is transformed in place.
        matrix.setRectToRect(scaleRect, r, Matrix.ScaleToFit.FILL)
        path.transform(matrix, path)

        pathCircle.reset()
        // A circle of radius size/4 centred at size/5 across and size/2 down the square, starting
        // at 180°. Its leftmost point is therefore distance 0 for circleMeasure.
        pathCircle.addArc(
                RectF(centerX + size / 5 - size / 4, centerY + size / 2 - size / 4, centerX + size / 5 + size / 4,
                        centerY + size / 2 + size / 4), 180f, 359.99f)
        pathCircle.close()

        // Recreated so draw measures the resized shapes.
        pathMeasure = PathMeasure(path, true)
        circleMeasure = PathMeasure(pathCircle, true)

        invalidate()
    }

    override fun onOpenFraction(animatedFraction: Float) {

    }

    /**
     * Resets the auto-off state in Data and then calls onClose.
     */
    fun close(res: Boolean = false, str: String = "") {
        Data.getInstance().resetAutoOff()
        onClose()
    }

    /**
     * Every key-up is consumed; the popup closes only once an error is shown.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (errorMessage != null) {
            close()

        }
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchedX = event.x
                touchedY = event.y
            }
            MotionEvent.ACTION_UP -> {
                if (errorMessage != null) {
                    close()

                }
            }
        }
        return true
    }

    /**
     * The animation is not stopped here: the current loop finishes, then the finish run plays
     * once.
     */
    fun setError(message:String){
        this.errorMessage = message
        invalidate()
    }

    internal interface Listener {

    }
}
