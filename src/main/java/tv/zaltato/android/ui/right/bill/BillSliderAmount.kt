/*
 * Draws a horizontal bill amount slider that the user moves by dragging or with the left and right
 * d-pad keys. Every change goes through the value setter, which clamps it, rounds it into intValue
 * and redraws. intValue reports to onValueChange only when the rounded number changes. scale sets
 * how many units the full track covers (100 times scale), and lackValue both marks a spot on the
 * track and animates the value toward it. Focus, from key navigation or a finger held down,
 * animates focusFraction from 0 to 1, which raises the alpha of the drawn colors.
 */
package tv.zaltato.android.ui.right.bill

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import util.MathUtils
import tv.zaltato.android.R
import appcore.AppConfig
import kotlin.math.roundToInt

class BillSliderAmount(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * Horizontal inset of 16 dp on each side of the track; the "0" and scale labels are centered
     * on these inset edges.
     */
    val padding = resources.displayMetrics.density * 16
    /**
     * Both this and markerWidth are set in onSizeChanged from the text bounds, so they stay 0
     * until the view is first sized.
     */
    var textBaseline = 0f
    var markerWidth = 0f
    /**
     * A new lack above minValue restarts valueAnimator from the current value to the lack, so the
     * slider glides there; a lack at or below minValue only moves the lack mark. The glide is
     * clamped by the value setter, e.g. a lack of 250 at scale 2 stops at 200, or lower if
     * maxValue is smaller.
     */
    var lackValue = 0f
        set(lackValue) {
            if(field != lackValue) {
                field = lackValue
                if(lackValue > minValue) {
                    valueAnimator.cancel()
                    valueAnimator.setFloatValues(value, lackValue)
                    valueAnimator.start()
                }
            }
        }
    var scale = 1f
        set(scale) {
            if(field != scale) {
                field = scale
                // Reassigning value re-runs its clamp against the new ceiling of 100 * scale, e.g.
                // dropping scale from 2 to 1 pulls a value of 150 down to 100.
                this.value = value
                invalidate()
            }
        }

    var onValueChange: ((Int) -> Unit)? = null
        set(callback) {
            field = callback
            // A newly set callback is called at once with the current rounded value, so it starts
            // in sync without waiting for a change.
            callback?.invoke(intValue)
        }

    private val accentColor: Int
    private val accentBackground: Int
    private val trackColor: Int
    private val mainColor: Int

    private val textBounds = Rect()
    private val rect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL) }
    private val markerPath = Path()
    private val matrix = Matrix()
    private val transformedPath = Path()

    /**
     * Config limits are divided by 100, so a configured limit of 5000 becomes 50 on the slider.
     */
    private val minValue = AppConfig.values.billLimits.min.toFloat() / 100
    private val maxValue = AppConfig.values.billLimits.max.toFloat() / 100

    /**
     * Drives value during the glide toward lackValue; a touch down or a d-pad press cancels it, so
     * user input takes over.
     */
    private val valueAnimator = ValueAnimator().apply { addUpdateListener { value = it.animatedValue as Float } }

    private var focusFraction = 0f
        set(fraction) {
            if(field != fraction) {
                field = fraction
                invalidate()
            }
        }

    private var focused = false
        set(focused) {
            if(field != focused) {
                // Restarting from wherever focusFraction is now lets a quick touch and release
                // reverse smoothly instead of jumping.
                focusAnimator.cancel()
                field = focused

                val beginFraction = focusFraction
                val endFraction = if(focused) 1f else 0f
                if (beginFraction != endFraction) {
                    focusAnimator.setFloatValues(beginFraction, endFraction)
                    focusAnimator.start()
                }
            }
        }

    private val focusAnimator = ValueAnimator().apply {
        addUpdateListener { animator -> focusFraction = animator.animatedValue as Float }
        duration = 150
    }

    private val gestureDetector: GestureDetector
    /**
     * Starts as the rounded minimum, so no callback fires until value reaches another whole
     * number.
     */
    private var intValue = minValue.roundToInt()
        set(intValue) {
            if(field != intValue) {
                field = intValue
                onValueChange?.invoke(intValue)
            }
        }

    // Clamped to the configured limits and to the current scale maximum
    internal var value = minValue
        set(value) {
            // Checks run in order: minValue first, then maxValue, then the scale ceiling. With
            // limits 10..500 and scale 1, 5 becomes 10, 600 becomes 500 and 150 becomes 100.
            val minimizedValue: Float = if(value < minValue) { minValue } else if (value > maxValue) { maxValue } else if (value > 100 * scale) { 100 * scale } else { value }
            if(field != minimizedValue) {
                field = minimizedValue
                // The intValue setter notifies only when the rounded number differs, so a move
                // from 12.3 to 12.4 stays silent.
                intValue = minimizedValue.roundToInt()
                invalidate()
            }
        }

    /**
     * Theme colors are read once into vals; onDraw only varies their alpha with focus.
     */
    init {
        with(TypedValue()) {
            context.theme.resolveAttribute(R.attr.colorAccent, this, true)
            accentColor = data
        }
        with(TypedValue()) {
            context.theme.resolveAttribute(R.attr.themeAccentBackground, this, true)
            accentBackground = data
        }
        with(TypedValue()) {
            context.theme.resolveAttribute(R.attr.themeBg800, this, true)
            trackColor = data
        }
        with(TypedValue()) {
            context.theme.resolveAttribute(R.attr.colorMain, this, true)
            mainColor = data
        }
        isFocusable = true
        // Long press is disabled, so a finger held still does not end the drag with a long-press.
        gestureDetector = GestureDetector(context, AmountGestureListener()).apply { setIsLongpressEnabled(false) }
    }

    /**
     * Draws back to front: the accent bar up to the marker, the baseline, the ruler cells, the end
     * labels, the lack mark with its number, and last the value marker with its number.
     */
    override fun onDraw(canvas: Canvas) {
        paint.strokeWidth = resources.displayMetrics.density

        // The track is split into ten sections of ten cells each
        val seconds = 10
        val maxWidth = width - padding
        val trackLength = maxWidth - padding
        val lineSize = 1
        val lineCount = 11 * lineSize
        // Eleven 1 dp separators are subtracted before the rest is split into ten sections. With
        // width 1000 px and density 1, trackLength is 968, each section is 95.7 px, each cell 9.57
        // px and each square 5.74 px.
        val trackWidth = (trackLength - resources.displayMetrics.density * lineCount) / seconds
        val secondWidth = trackWidth / seconds
        val lineWidth = secondWidth * 0.6f

        val centerY = height / 2f
        val spreadY = resources.displayMetrics.density / 2
        // Left edge of the value marker, placed so that its center sits on the value's position;
        // value 50 at scale 1 on a 968 px track centers it at 500 px.
        val offsetStartX = value / (100 * scale) * trackLength + padding - markerWidth / 2
        val offsetLimitY = centerY - spreadY
        val offsetY = resources.displayMetrics.density + (centerY + lineWidth)
        // x of the lack position without any marker offset; cells that start left of it are drawn
        // in the dimmer main color.
        val lackOffsetStartX = lackValue / (scale * 100) * trackLength + padding
        val lineSpreadX = (secondWidth - lineWidth) / seconds

        // Alpha rises with focusFraction: main goes from 50% to 70% and accent from 50% to 100%.
        val main = Color.argb((Color.alpha(mainColor) * (0.5f + 0.2f * focusFraction)).toInt(), Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor))
        val accent = Color.argb((Color.alpha(accentColor) * (0.5f + 0.5f * focusFraction)).toInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor))

        paint.color = accent
        val consumptionHeight = MathUtils.interpolate(height.toFloat(), offsetY, 2f, offsetY)
        // The bar's bottom edge moves linearly with value, from consumptionHeight at 0 to the full
        // height at maxValue.
        rect.set(padding, offsetY, offsetStartX + markerWidth / 2, (height - consumptionHeight) / maxValue * value + consumptionHeight)
        canvas.drawRect(rect, paint)

        paint.color = trackColor
        canvas.drawLine(padding, centerY + lineWidth + spreadY, maxWidth, centerY + lineWidth + spreadY, paint)

        rect.set(0f, 0f, lineWidth, lineWidth)
        var startX = padding + spreadY
        var secondStartX: Float
        // Each pass draws one section divider and up to ten cells after it, stopping at a cell
        // whose right edge would pass maxWidth; startX then jumps one section ahead.
        while(startX < maxWidth) {
            paint.color = trackColor
            canvas.drawLine(startX, centerY, startX, height.toFloat(), paint)

            secondStartX = startX + spreadY
            for (line in 0 until seconds) {
                rect.offsetTo(line * lineSpreadX + (secondWidth * line + secondStartX), offsetLimitY)
                if (rect.right > maxWidth) {
                    break
                }
                paint.color = if(rect.left < lackOffsetStartX) main else accent
                canvas.drawRect(rect, paint)
            }
            startX = secondStartX + (trackWidth + spreadY)
        }

        paint.color = Color.argb((Color.alpha(mainColor) * (0.3f + 0.2f * focusFraction)).toInt(), Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor))
        val startText = "0"
        canvas.drawText(startText, padding - paint.measureText(startText) / 2, textBaseline, paint)
        val finishText = (scale * 100).roundToInt().toString()
        canvas.drawText(finishText, width - padding - paint.measureText(finishText) / 2, textBaseline, paint)

        // The lack mark is drawn only while its position lies strictly inside the padded area, so
        // a lack at 0 or past 100 * scale shows nothing.
        if(lackValue > 0 && lackOffsetStartX > padding && lackOffsetStartX < width - padding) {
            matrix.reset()
            matrix.setTranslate(lackOffsetStartX - markerWidth / 2, 0f)
            markerPath.transform(matrix, transformedPath)
            paint.color = trackColor
            canvas.drawPath(transformedPath, paint)

            val text = lackValue.roundToInt().toString()
            paint.color = main
            canvas.drawText(text, lackOffsetStartX - paint.measureText(text) / 2, textBaseline, paint)
        }

        // The value marker is drawn last, so it covers the lack mark where they overlap.
        paint.color = accentBackground
        matrix.reset()
        matrix.setTranslate(offsetStartX, 0f)
        markerPath.transform(matrix, transformedPath)
        canvas.drawPath(transformedPath, paint)

        paint.color = Color.argb((Color.alpha(mainColor) * (0.7f + 0.3f * focusFraction)).toInt(), Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor))
        val text = value.roundToInt().toString()
        canvas.drawText(text, offsetStartX + (markerWidth - paint.measureText(text)) / 2, textBaseline, paint)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Key-navigation focus drives the same animated highlight that touches do.
        focused = gainFocus
    }

    /**
     * One press moves value by scale, which is one ruler cell, and the setter clamps the result.
     * At either end the key falls through to the default View handling instead of being consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent) = when(keyCode) {
        KeyEvent.KEYCODE_DPAD_RIGHT -> {
            valueAnimator.cancel()
            if(value < minOf(maxValue, 100 * scale)) {
                value += scale
                true
            } else {
                super.onKeyDown(keyCode, event)
            }
        }
        KeyEvent.KEYCODE_DPAD_LEFT -> {
            valueAnimator.cancel()
            if(value > minValue) {
                value -= scale
                true
            } else {
                super.onKeyDown(keyCode, event)
            }
        }
        else -> super.onKeyDown(keyCode, event)
    }

    /**
     * Builds the marker shape at the origin for the new height; onDraw only translates it. Text
     * size and markerWidth come from the bounds of "99999", so the marker is wide enough for five
     * digits.
     */
    override fun onSizeChanged(width: Int, height: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(width, height, oldw, oldh)
        markerPath.reset()
        val centerY = height / 2f
        val shiftY = resources.displayMetrics.density * 6
        val arcRadius = shiftY / 2

        // The label area is the upper half less half of shiftY. Text fills 70% of that height, and
        // the baseline centers it vertically there.
        paint.textSize = (centerY - shiftY / 2 - 0f) * 0.7f
        paint.getTextBounds("99999", 0, 5, textBounds)
        textBaseline = ((centerY - shiftY / 2 - 0f) + textBounds.height()) / 2
        markerWidth = (0f + textBounds.width()) - 0f
        val centerX = (0f + markerWidth) / 2

        // Rounded label box with a pointer at the bottom center
        rect.set(0f, 0f, 0f + shiftY, 0f + shiftY)
        // The path runs clockwise: the top-left and top-right corners, the bottom-right corner,
        // the pointer down to centerY at the horizontal center, then the bottom-left corner. The
        // pointer tip therefore touches the vertical center.
        markerPath.arcTo(rect, 180f, 90f, true)
        rect.set(markerWidth - shiftY, 0f, (0f + markerWidth), 0f + shiftY)
        markerPath.arcTo(rect, 270f, 90f, false)
        rect.set(markerWidth - shiftY, centerY - shiftY - arcRadius, markerWidth, centerY - arcRadius)
        markerPath.arcTo(rect, 0f, 90f, false)
        markerPath.lineTo(centerX + arcRadius * 2, centerY - arcRadius)
        markerPath.lineTo(centerX, centerY)
        markerPath.lineTo(centerX - arcRadius * 2, centerY - arcRadius)
        rect.set(0f, centerY - shiftY - arcRadius, 0f + shiftY, centerY - arcRadius)
        markerPath.arcTo(rect, 90f, 90f, false)
        markerPath.close()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every touch returns true so the view receives the whole gesture. Down, up and cancel
        // drive the focus highlight even without real view focus.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> focused = true
            MotionEvent.ACTION_UP -> focused = false
            MotionEvent.ACTION_CANCEL -> focused = false
        }

        gestureDetector.onTouchEvent(event)
        return true
    }

    inner class AmountGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDown(event: MotionEvent): Boolean {
            // Stops any glide toward lackValue as soon as a finger lands.
            valueAnimator.cancel()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent,
                              distanceX: Float, distanceY: Float): Boolean {
            // distanceX is the previous x minus the current x, so dragging right raises value; a
            // drag across the full track changes it by 100 * scale.
            value -= distanceX / (width - padding * 2) * 100 * scale
            return true
        }

    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
