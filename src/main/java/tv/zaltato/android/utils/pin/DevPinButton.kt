/*
 * A focusable circular button that draws a stroked ring over a ripple background clipped to the
 * same circle, with either buttonDrawable or the buttonValue text in the middle. onSizeChanged
 * sets the ripple bounds and text size and measures textHeight, and onDraw uses textHeight to
 * center the text and to size the drawable. setEnabled runs a 150 ms animation of enableFraction
 * toward 1 or 0, and each frame redraws, so the ring, text and drawable fade together. Pressed and
 * focused states reach the ripple through drawableStateChanged, and the ripple's redraw requests
 * come back through invalidateDrawable.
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
import com.google.android.material.color.MaterialColors
import tv.zaltato.android.R
import kotlin.math.min
import kotlin.math.roundToInt

class DevPinButton : View {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    private val rippleBackground: RippleDrawable
    /**
     * Drawn only while buttonDrawable is null; assigning either property does not call invalidate
     * by itself.
     */
    var buttonValue: String
    var buttonDrawable: Drawable? = null

    val paint: Paint
    val path: Path
    val rectF: RectF

    /**
     * 1 when enabled and 0 when disabled, passing through values in between while the animator
     * runs; onDraw maps it to alpha.
     */
    private var enableFraction = 1f

    private val animator = ValueAnimator()

    /**
     * Pixel height of the glyph "0" at the current text size; it stays 0 until the first
     * onSizeChanged, so a drawable drawn before then gets zero height.
     */
    var textHeight = UNSET_TEXT_HEIGHT

    companion object {
        private const val UNSET_TEXT_HEIGHT = 0
    }

    init {
        val colorRippleFocus: Int = MaterialColors.getColor(context, R.attr.colorRippleFocus, 0)
        isFocusable = true
        // An empty listener still makes the view clickable
        setOnClickListener {
        }
        // Every entry, including the catch-all 0 state, maps to the same color, so the ripple tint
        // never changes with state; content and mask are null, and bounds come from onSizeChanged.
        rippleBackground = RippleDrawable(
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(0)
                ), intArrayOf(
                    colorRippleFocus,
                    colorRippleFocus,
                    colorRippleFocus,
                    colorRippleFocus,
                )
            ),
            null,
            null
        ).apply {
            // Without this callback the ripple's animation frames would not reach
            // invalidateDrawable and the view would not redraw.
            callback = this@DevPinButton
        }
        buttonValue = "-"

        paint = Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            color = Color.WHITE
        }
        path = Path()
        rectF = RectF()

        animator.addUpdateListener { animation -> enableFraction = animation.animatedValue as Float; invalidate() }
        animator.duration = 150
    }

    /*
     * Drawable
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()

        // Passes pressed and focused states to the ripple so it can start or end its effect.
        rippleBackground.state = drawableState
    }

    override fun invalidateDrawable(drawable: Drawable) {
        invalidate()
    }

    /*
     * View
     */
    override fun onDraw(canvas: Canvas) {
        val density: Float = resources.displayMetrics.density

        val strokeWidth: Float = 2f * density
        paint.strokeWidth = strokeWidth
        // Alpha runs from 0.3 to 0.7 of opaque: fraction 1 gives 178.5, rounded to 179; fraction 0
        // gives 76.5, rounded to 77.
        paint.alpha = ((0.3f + (enableFraction * 0.4f)) * 0xFF).roundToInt()
        paint.style = Paint.Style.STROKE

        val width: Float = width.toFloat()
        val height: Float = height.toFloat()

        rectF.set(0f, 0f, width, height)
        // Only the center of rectF is used below, and the inset keeps that at the view center.
        rectF.inset(density, density)

        path.reset()
        // The radius leaves out one full stroke width, so the stroke's outer edge meets the
        // shorter side; clipping to the same circle hides its outer half, and the clip also
        // applies to the ripple, text and drawable drawn after it.
        path.addCircle(
            width / 2f,
            height / 2f,
            (min(getWidth(), getHeight()) - strokeWidth) / 2f,
            Path.Direction.CW
        )
        canvas.clipPath(path)

        rippleBackground.draw(canvas)
        canvas.drawPath(path, paint)

        paint.style = Paint.Style.FILL_AND_STROKE

        if (buttonDrawable != null) {
            // The drawable is as tall as the digit glyph, and its width follows its intrinsic
            // aspect ratio: textHeight 36 with a 48x24 drawable gives 72x36.
            val buttonDrawableHeight: Float = textHeight.toFloat()
            val buttonDrawableWidth: Int = (buttonDrawableHeight *
                (buttonDrawable!!.intrinsicWidth / buttonDrawable!!.intrinsicHeight.toFloat())).roundToInt()

            buttonDrawable!!.setBounds(
                (rectF.centerX() - buttonDrawableWidth / 2f).roundToInt(),
                (rectF.centerY() - buttonDrawableHeight / 2f).roundToInt(),
                (rectF.centerX() + buttonDrawableWidth / 2f).roundToInt(),
                (rectF.centerY() + buttonDrawableHeight / 2f).roundToInt(),
            )
            // Shares the ring's alpha so the icon fades with the enabled animation.
            buttonDrawable!!.alpha = paint.alpha
            buttonDrawable!!.draw(canvas)
        } else {
            // The baseline at (height + textHeight) / 2 centers a glyph that sits on the baseline:
            // height 100 and textHeight 36 give baseline 68, so the glyph spans 32 to 68.
            val textWidth = paint.measureText(buttonValue)
            canvas.drawText(
                buttonValue,
                (getWidth() - textWidth) / 2f,
                (getHeight() + textHeight) / 2f,
                paint
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // MATCH_PARENT and WRAP_CONTENT are negative, so only explicit sizes in both dimensions
        // reach this branch, and those sizes replace whatever the parent's spec allowed.
        if ((getLayoutParams()?.height ?: 0) > 0 && (getLayoutParams()?.width ?: 0) > 0) {
            if (measuredHeight != getLayoutParams().height ||
                measuredWidth != getLayoutParams().width
            ) {
                setMeasuredDimension(getLayoutParams().width, getLayoutParams().height)
            }
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)

        rippleBackground.setBounds(0, 0, width, height)

        // Text is half the shorter side, so a 96x120 view gets size 48.
        paint.textSize = min(width, height) * 0.5f

        val tempBounds = Rect()
        // The height of "0" is measured once per size change for the vertical centering in onDraw.
        paint.getTextBounds("0", 0, 1, tempBounds)

        textHeight = tempBounds.height()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        animator.cancel()
        // Starting from the current fraction lets a toggle in the middle of an animation continue
        // from the alpha on screen instead of jumping.
        animator.setFloatValues(enableFraction, if (enabled) 1f else 0f)
        animator.start()
    }
}
