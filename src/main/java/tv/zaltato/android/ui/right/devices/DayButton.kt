/*
 * Draws a focusable tab-shaped label with rounded top corners, a centred text and an accent line
 * along the bottom edge. When checked, a theme accent fill fades in, and it fades out when
 * unchecked. The constructor resolves theme colours and text metrics once, and onSizeChanged
 * rebuilds the clip path and ripple bounds. onDraw clips to that path, then paints the fill, the
 * ripple, the text and the line. setChecked runs a ValueAnimator that drives checkFraction, and
 * every changed fraction triggers a redraw.
 */
package tv.zaltato.android.ui.right.devices

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.annotation.ColorInt
import tv.zaltato.android.R

class DayButton : View {

    var checked = false
        private set
    @ColorInt
    val accentColor: Int
    @ColorInt
    val accentBackgroundColor: Int
    @ColorInt
    val textColor: Int
    private val rippleDrawable: RippleDrawable
    private val paint: Paint
    private val path: Path
    private val textHeight: Int
    private val checkAnimator: ValueAnimator
    /**
     * Runs from 0 to 1 and scales the fill's alpha. The setter redraws only on a real change.
     */
    private var checkFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    var text = ""

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        var typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
        accentColor = typedValue.data
        typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.themeAccentBackground, typedValue, true)
        accentBackgroundColor = typedValue.data
        typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.colorText, typedValue, true)
        textColor = typedValue.data
        typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.colorFocus, typedValue, true)
        val colorFocus = typedValue.data
        path = Path()
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        textPaint.textSize = 14 * resources.displayMetrics.density
        val bounds = Rect()
        // Height of the digit "0", used for vertical centring. With height 48 and textHeight 10,
        // the baseline sits at 29, so the glyph spans 19 to 29.
        textPaint.getTextBounds("0", 0, 1, bounds)
        textHeight = bounds.height()
        // The 4dp stroke is for the bottom line. Because that line lies on y = height, the clip
        // hides its lower half.
        textPaint.strokeWidth = 4 * resources.displayMetrics.density
        paint = textPaint
        checkAnimator = ValueAnimator().apply {
            // The cast holds because setChecked only ever supplies float values.
            addUpdateListener { animation -> checkFraction = animation.animatedValue as Float }
            duration = 150L
        }
        isFocusable = true
        // Specs are matched in order, so an enabled view matches the first one and uses
        // colorFocus. The last entry is colorFocus with zero alpha.
        rippleDrawable = RippleDrawable(ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.state_enabled),
                        intArrayOf(android.R.attr.state_pressed),
                        intArrayOf(android.R.attr.state_focused),
                        intArrayOf(0)
                ),
                intArrayOf(
                        colorFocus,
                        colorFocus,
                        colorFocus,
                        Color.argb((Color.alpha(colorFocus) * 0f).toInt(), Color.red(colorFocus), Color.green(colorFocus), Color.blue(colorFocus))
                )), null, null)
        // Lets ripple animation frames reach invalidateDrawable and repaint this view.
        rippleDrawable.callback = this
    }

    fun setChecked(checked: Boolean) {
        if (this.checked != checked) {
            this.checked = checked
            checkAnimator.cancel()
            // Starting from the current fraction keeps a reversal smooth. Unchecking at 0.4
            // animates from 0.4 to 0 rather than jumping.
            checkAnimator.setFloatValues(checkFraction, if (checked) 1f else 0f)
            checkAnimator.start()
        }
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Passes pressed and focused states to the ripple.
        rippleDrawable.setState(drawableState)
    }

    override fun invalidateDrawable(drawable: Drawable) {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Keeps the fill and the ripple inside the rounded shape. The path stays empty until the
        // first onSizeChanged.
        canvas.clipPath(path)
        if (checkFraction > 0f) {
            // For example, a fraction of 0.5 with alpha 255 gives alpha 127.
            paint.color = Color.argb(
                    (checkFraction * Color.alpha(accentBackgroundColor)).toInt(),
                    Color.red(accentBackgroundColor),
                    Color.green(accentBackgroundColor),
                    Color.blue(accentBackgroundColor))
            canvas.drawPath(path, paint)
        }
        rippleDrawable.draw(canvas)
        // Text uses 87% of the textColor alpha, so 255 becomes 221.
        paint.color = Color.argb((0.87f * Color.alpha(textColor)).toInt(), Color.red(textColor), Color.green(textColor), Color.blue(textColor))
        canvas.drawText(text, (width - paint.measureText(text)) / 2, (height + textHeight) / 2f, paint)
        paint.color = accentColor
        // The accent line is drawn whatever the checked state.
        canvas.drawLine(0f, height.toFloat(), width.toFloat(), height.toFloat(), paint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val width = w.toFloat()
        val height = h.toFloat()
        rippleDrawable.setBounds(0, 0, w, h)
        val density = resources.displayMetrics.density
        // Rounded top corners, square bottom edge
        path.reset()
        // A 16dp box gives an 8dp corner radius. The path starts at (0, 8dp), arcs to the top, and
        // arcTo joins the two arcs with a straight top edge.
        val arcSize = 16 * density
        val rectF = RectF()
        rectF.set(0f, 0f, arcSize, arcSize)
        path.arcTo(rectF, 180f, 90f)
        // Indexed set, the same as rectF.set(width - arcSize, 0, width, arcSize).
        rectF[width - arcSize, 0f, width] = arcSize
        path.arcTo(rectF, 270f, 90f)
        path.lineTo(width, height)
        // close() returns to (0, 8dp), which forms the left edge.
        path.lineTo(0f, height)
        path.close()
    }
}
