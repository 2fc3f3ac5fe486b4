/*
 * Draws a round PIN-pad key by hand: a ripple highlight clipped to a circle, a thin circle
 * outline, and either buttonDrawable or the text of buttonValue, centered. onSizeChanged derives
 * the text size and the digit height textHeight from the smaller side. onDraw uses these to place
 * the text or to scale the drawable. setEnabled fades the outline and content by animating
 * enableFraction over 150 ms. Both constructors run the same setup.
 */
package tv.zaltato.android.utils.pin

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.View
import kotlin.math.min
import kotlin.math.roundToInt
import tv.zaltato.android.R
import androidx.core.content.ContextCompat.getColor

class PinButton : View {
    private val rippleBackground: Drawable
    var buttonValue: String = "-"
    val paint: Paint
    var buttonDrawable: Drawable? = null
    val path: Path
    val rectF: RectF
    var textHeight = 0
    /**
     * Runs from 1 (enabled) to 0 (disabled). The setter invalidates, so each animation frame
     * redraws.
     */
    private var enableFraction = 1f
        set(value) {
            field = value
            invalidate()
        }
    private val enabledAnimator: ValueAnimator

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val highlightColor = getColor(getContext(), R.color.hover_light)
        isFocusable = true
        // An empty click listener makes the view clickable, so pressed states reach
        // drawableStateChanged and the ripple.
        setOnClickListener { }

        // ColorStateList uses the first matching entry. Because the enabled entry comes first, any
        // enabled key gets highlightColor. The fourth color keeps the highlight's RGB with alpha
        // times 0, so it is fully transparent.
        rippleBackground = RippleDrawable(
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(0)
                ),
                IntArray(4).apply {
                    this[0] = highlightColor
                    this[1] = highlightColor
                    this[2] = highlightColor
                    this[3] = Color.argb(
                        (Color.alpha(highlightColor) * 0f).toInt(),
                        Color.red(highlightColor),
                        Color.green(highlightColor),
                        Color.blue(highlightColor)
                    )
                }
            ), null, null
        ).also {
            // With this callback, ripple animation frames reach invalidateDrawable, which redraws
            // the whole view.
            it.callback = this
        }

        paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.color = Color.WHITE
        }

        path = Path()
        rectF = RectF()

        enabledAnimator = ValueAnimator().also {
            it.addUpdateListener { updateEnableFraction(this, it) }
            it.duration = 150
        }
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Passes pressed and focused states on to the ripple.
        rippleBackground.state = drawableState
    }

    override fun invalidateDrawable(drawable: Drawable) {
        invalidate()
    }

    constructor(context: Context?) : super(context) {
        val highlightColor = getColor(getContext(), R.color.hover_light)
        isFocusable = true
        setOnClickListener { }

        rippleBackground = RippleDrawable(
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(0)
                ),
                IntArray(4).apply {
                    this[0] = highlightColor
                    this[1] = highlightColor
                    this[2] = highlightColor
                    this[3] = Color.argb(
                        (Color.alpha(highlightColor) * 0f).toInt(),
                        Color.red(highlightColor),
                        Color.green(highlightColor),
                        Color.blue(highlightColor),
                    )
                }
            ), null, null
        ).also {
            it.callback = this
        }

        paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.color = Color.WHITE
        }

        path = Path()
        rectF = RectF()

        enabledAnimator = ValueAnimator().also {
            it.addUpdateListener { updateEnableFraction(this, it) }
            it.duration = 150
        }
    }

    override fun onDraw(canvas: Canvas) {
        val density = resources.displayMetrics.density
        paint.strokeWidth = 2 * density
        // The alpha fades from 179 when fully enabled ((0.4 + 0.3) × 255 = 178.5, rounded) down to
        // 77 when disabled (0.3 × 255 = 76.5, rounded).
        paint.alpha = ((enableFraction * 0.4f + 0.3f) * 255).roundToInt()
        paint.style = Paint.Style.STROKE
        rectF.set(0f, 0f, width.toFloat(), height.toFloat())
        // rectF is used only for its center, which the drawable is placed around.
        rectF.inset(density, density)

        path.reset()
        // For a 100×120 px view at density 2, the circle is centered at (50, 60) with radius (100
        // − 4) / 2 = 48.
        path.addCircle(
            width / 2f,
            height / 2f,
            ((min(width, height) - 2 * density) / 2),
            Path.Direction.CW
        )

        // Clipping first keeps the ripple inside the circle. The outer half of the 2·density
        // stroke falls outside the clip, so the visible ring is one density wide.
        canvas.clipPath(path)
        rippleBackground.draw(canvas)
        canvas.drawPath(path, paint)

        // With FILL_AND_STROKE, the 2·density stroke width also thickens the glyphs and the text.
        paint.style = Paint.Style.FILL_AND_STROKE
        if (buttonDrawable != null) {
            val drawable = buttonDrawable!!

            val maxHeight = textHeight.toFloat()
            // The drawable is scaled to digit height and keeps its aspect ratio. For example, an
            // intrinsic size of 24×12 with textHeight 36 gives a width of 72.
            val maxWidth = (drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight * maxHeight).roundToInt()
            drawable.setBounds(
                (rectF.centerX() - maxWidth / 2f).roundToInt(),
                (rectF.centerY() - maxHeight / 2f).roundToInt(),
                (rectF.centerX() + maxWidth / 2f).roundToInt(),
                (rectF.centerY() + maxHeight / 2f).roundToInt()
            )
            // Makes the drawable fade together with the outline.
            drawable.alpha = paint.alpha
            drawable.draw(canvas)
        } else {
            // The text is centered horizontally by its measured width. The baseline (height +
            // textHeight) / 2 centers digit-high glyphs vertically: with height 120 and textHeight
            // 36, the baseline is 78 and the digit top is 42.
            val valueWidth = paint.measureText(buttonValue)
            canvas.drawText(
                buttonValue, (width - valueWidth) / 2,
                (height + textHeight) / 2f, paint
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // When both layout dimensions are exact pixel sizes, the measured size is forced to them,
        // overriding the parent's spec. MATCH_PARENT and WRAP_CONTENT are negative, so they skip
        // this.
        if (layoutParams?.height ?: 0 > 0 && layoutParams?.width ?: 0 > 0) {
            if (measuredHeight != layoutParams.height || measuredWidth != layoutParams.width) {
                setMeasuredDimension(layoutParams.width, layoutParams.height)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rippleBackground.setBounds(0, 0, w, h)

        // On a 100×120 view the text size becomes 50 px. textHeight is the height of "0" at that
        // size.
        val minSize = min(w, h)

        paint.textSize = minSize * 0.5f

        val tempTextBounds = Rect()
        paint.getTextBounds("0", 0, 1, tempTextBounds)
        textHeight = tempTextBounds.height()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // Cancelling and restarting from the current fraction lets a toggle during the animation
        // reverse smoothly, without a jump.
        enabledAnimator.cancel()
        enabledAnimator.setFloatValues(enableFraction, if (enabled) 1f else 0f)
        enabledAnimator.start()
    }

    companion object {
        /**
         * Each animated value is written through the setter, which triggers a redraw.
         */
        private fun updateEnableFraction(pinButton: PinButton, animation: ValueAnimator) {
            pinButton.enableFraction = animation.animatedValue as Float
        }
    }
}
