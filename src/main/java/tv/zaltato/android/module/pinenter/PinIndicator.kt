/*
 * Draws one PIN indicator: a white ring that, once set, fills with a disk growing from the centre,
 * shown in the ok colour or in the error colour. setSet and setError record a target state and
 * start 150 ms ValueAnimators. Their updates store the animated fractions and invalidate the view.
 * onDraw then scales the disk radius by setFraction and blends the two colours by errorFraction.
 */
package tv.zaltato.android.module.pinenter

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class PinIndicator(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    private val okColor = 0xFF00BCD4.toInt()
    private val errorColor = 0xFFFF5252.toInt()
    private val ringColor = Color.WHITE

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * isSet and isError hold target states, while the two fraction fields hold the animated
     * progress that onDraw actually uses.
     */
    private var isSet = false
    private var setFraction = 0f
    private var isError = false
    private var errorFraction = 0f

    private val setAnimator = ValueAnimator().apply {
        addUpdateListener { setSetFraction(it.animatedValue as Float) }
        duration = 150
    }

    private val errorAnimator = ValueAnimator().apply {
        addUpdateListener { setErrorFraction(it.animatedValue as Float) }
        duration = 150
    }

    fun setError(error: Boolean) {
        if (isError != error) {
            isError = error
            // Cancelling first and animating from the current errorFraction lets a reversal
            // mid-animation continue from the present colour instead of jumping.
            errorAnimator.cancel()
            val fraction = if (isError) 1f else 0f
            if (fraction != errorFraction) {
                // With no disk visible the colour cannot be seen, so it snaps to the target
                // without animating.
                if (setFraction > 0) {
                    errorAnimator.setFloatValues(errorFraction, fraction)
                    errorAnimator.start()
                } else {
                    setErrorFraction(fraction)
                }
            }
        }
    }

    fun setSet(set: Boolean) {
        if (isSet != set) {
            isSet = set
            setAnimator.cancel()
            val fraction = if (isSet) 1f else 0f
            if (fraction != setFraction) {
                setAnimator.setFloatValues(setFraction, fraction)
                setAnimator.start()
            }
        }
    }

    private fun setSetFraction(fraction: Float) {
        setFraction = fraction
        invalidate()
    }

    private fun setErrorFraction(fraction: Float) {
        errorFraction = fraction
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val dp = resources.displayMetrics.density
        val cx = width / 2f
        val cy = height / 2f
        // Subtracting 1dp keeps the 2dp stroke, which is centred on the radius, inside the view:
        // at 48px and density 2 the radius is 22px and the stroke reaches 24px.
        val ringRadius = Math.min(width, height) / 2f - dp
        val lineWidth = 2f * dp
        paint.strokeWidth = lineWidth
        paint.color = ringColor
        paint.style = Paint.Style.STROKE
        canvas.drawCircle(cx, cy, ringRadius, paint)
        if (setFraction > 0) {
            paint.style = Paint.Style.FILL_AND_STROKE
            val color: Int = when (errorFraction) {
                0f -> okColor
                1f -> errorColor
                else -> {
                    // Each ARGB channel is interpolated linearly and truncated by toInt; a channel
                    // going from 0 to 255 at errorFraction 0.5 gives 127.
                    val alpha = (Color.alpha(okColor) + (Color.alpha(errorColor) - Color.alpha(
                        okColor
                    )) * errorFraction).toInt()
                    val red =
                        (Color.red(okColor) + (Color.red(errorColor) - Color.red(okColor)) * errorFraction).toInt()
                    val green =
                        (Color.green(okColor) + (Color.green(errorColor) - Color.green(okColor)) * errorFraction).toInt()
                    val blue =
                        (Color.blue(okColor) + (Color.blue(errorColor) - Color.blue(okColor)) * errorFraction).toInt()
                    Color.argb(alpha, red, green, blue)
                }
            }
            paint.color = color
            // FILL_AND_STROKE at 2dp extends the disk 1dp past its radius, so at setFraction 1 it
            // covers the ring.
            canvas.drawCircle(cx, cy, ringRadius * setFraction, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width: Int = MeasureSpec.getSize(widthMeasureSpec)
        val height: Int = MeasureSpec.getSize(heightMeasureSpec)
        // Both spec sizes are used whatever their mode, and the smaller becomes both sides,
        // keeping the view square so the ring stays a full circle.
        val size = Math.min(width, height)
        setMeasuredDimension(size, size)
    }

}
