/*
 * Draws a full-screen four-digit PIN pad on a Canvas and turns touch, D-pad and key input into a
 * pin string that is handed to a Listener. Every press goes through Key.onClick, which edits pin
 * or, on the check key, either submits the PIN or runs a two-entry confirmation when
 * setNewPin(true) was called. The pin, pinError and enterMode setters drive ValueAnimators whose
 * update listeners write pinFraction and modeFraction and invalidate, and draw renders purely from
 * those fractions plus the layout computed in onSizeChanged. Key hit areas (rectF) are only filled
 * in during draw. Once a PIN is submitted, enterMode turns false: the keypad slides away and the
 * dots pulse until the owner calls setError (red dots, reset on the next key release) or close.
 */
package tv.zaltato.android.v2.ui.common

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.annotation.AttrRes

import kotlin.math.abs

import tv.zaltato.android.R
import tv.zaltato.android.utils.MethodSelector
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.utils.V2Helper
import tv.zaltato.android.view.FullScreenPopUpView

class PinEnter @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0
) : FullScreenPopUpView(context, attrs, defStyleAttr) {
    /**
     * Position of the last ACTION_DOWN, kept so ACTION_UP can tell a tap from a drag.
     */
    private var touchedX: Float = 0.0f
    private var touchedY: Float = 0.0f

    /**
     * Pixels per dp on this display; every size below is a multiple of it.
     */
    val m1dp = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        1.0f,
        resources.displayMetrics
    )

    /**
     * Shared by the pin, pinError and enterMode setters. Each setter cancels it and restarts from
     * the current pinFraction, so a change in mid-animation continues from where the dots are
     * instead of jumping.
     */
    private val pinAnimator: ValueAnimator = ValueAnimator()
    private val modeAnimator: ValueAnimator = ValueAnimator()

    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * 1 means the keypad is fully shown and 0 means it has slid off-screen; touch and D-pad input
     * only act at exactly 1.
     */
    private var modeFraction = 1.0f
        set(value) {
            if (value != field) {
                field = value
                invalidate()
            }
        }

    /**
     * Number of filled dots as a float: the whole part is the count of fully filled dots, and the
     * fraction is how far the next dot has grown, e.g. 2.4 draws two full dots and a third at 0.4
     * of the radius.
     */
    private var pinFraction = 0.0f
    /**
     * Setting true re-targets pinAnimator to the pin length with no repeat, which stops the
     * waiting pulse, while draw switches the dot color to COLOR_ERROR.
     */
    private var pinError = false
        set(value) {
            if (value != field) {
                field = value
                if (field) {
                    pinAnimator.cancel()
                    pinAnimator.setFloatValues(pinFraction, pin.length.toFloat())
                    pinAnimator.repeatCount = 0
                    pinAnimator.duration = 300
                    pinAnimator.start()
                } else {
                    invalidate()
                }
            }
        }

    /**
     * Each change animates the dots over 300 ms toward the new length, so adding a digit grows the
     * next dot and backspace shrinks the last one.
     */
    private var pin = ""
        set(value) {
            if (value != field) {
                field = value
                pinAnimator.cancel()
                pinAnimator.setFloatValues(pinFraction, field.length.toFloat())
                pinAnimator.duration = 300
                pinAnimator.start()
            }
        }

    /**
     * True when the view collects a new PIN twice for confirmation rather than checking one.
     */
    private var modeSetPin = false

    /**
     * False means a PIN was submitted and the view is waiting for a result: modeAnimator slides
     * the keypad out and the dots loop empty-and-refill.
     */
    internal var enterMode = true
        set(value) {
            if (value != field) {
                field = value
                modeAnimator.cancel()
                modeAnimator.setFloatValues(modeFraction, if (field) 1.0f else 0.0f)
                modeAnimator.start()
                if (!field) {
                    pinAnimator.cancel()
                    // Three values make each 600 ms cycle drain the dots to 0 and refill them,
                    // e.g. 4 to 0 to 4, repeating until another setter cancels it.
                    pinAnimator.setFloatValues(pinFraction, 0.0f, pinFraction)
                    pinAnimator.repeatCount = ValueAnimator.INFINITE
                    pinAnimator.duration = 600
                    pinAnimator.start()
                } else {
                    pinAnimator.cancel()
                    pinAnimator.setFloatValues(pinFraction, pin.length.toFloat())
                    pinAnimator.repeatCount = 0
                    pinAnimator.duration = 300
                    pinAnimator.start()
                }
            }
        }

    /**
     * Top and bottom inset taken off the height before onSizeChanged splits it between the dots
     * and the keys.
     */
    val PADDING = 16 * m1dp

    /**
     * Literals with the top bit set are Long in Kotlin and need toInt(); COLOR_BACK and
     * COLOR_FOCUS already fit in Int.
     */
    val COLOR = 0xffdedede.toInt()
    val COLOR_VALUE = 0xf0dedede.toInt()
    val COLOR_BACK = 0x1ededede
    val COLOR_FOCUS = 0x4ededede
    val COLOR_ACCENT = 0xff0097a7.toInt()
    val COLOR_ERROR = 0xffd84315.toInt()

    /**
     * Start values only; onSizeChanged replaces both radii from the view height.
     */
    var RADIUS_VALUE = 12 * m1dp
    var RADIUS_KEY = 40 * m1dp
    val MARGIN_HORIZONVAL_VALUE = 24 * m1dp
    val MARGIN_HORIZONVAL_KEY = 56 * m1dp
    val MARGIN_VERTICAL_KEY = 24 * m1dp

    /**
     * Layout anchors set in onSizeChanged: horizontal centre, dot row centre and keypad centre.
     */
    var centerX = 0f
    var centerYvalues = 0f
    var centerYkeys = 0f

    /**
     * Pixel height of a "0" glyph at the key text size, used to centre labels vertically and to
     * size the icon bounds.
     */
    private var keyTextHeight = 0f

    /**
     * Indexes 0 to 8 hold digits 1 to 9, then check, 0 and backspace, laid out in draw as four
     * rows of three.
     */
    val keys = Array(12) { Key() }
    /**
     * -1 means no key is focused. The setter clears the old key's focus and sets the new one,
     * ignoring indexes outside 0 to 11.
     */
    var focusedKey = -1
        set(value) {
            val old = field
            if (old != value) {
                if (old >= 0 && old < keys.size)
                    keys[old].focused = false
                field = value
                if (field >= 0 && field < keys.size)
                    keys[field].focused = true
            }
        }

    private var title: String = context.getString(R.string.check_pin)
    /**
     * First entry of a new PIN, kept until the second entry is compared with it.
     */
    private var pinNew: String? = null

    /**
     * Index of the key under the current touch, or -1 when the press started off every key.
     */
    private var touchedKey = -1

    var listener: Listener? = null

    init {

        // Both listeners copy the animated value into the field that draw reads; modeFraction's
        // setter already invalidates, so the explicit call matters mainly for pinFraction.
        pinAnimator.addUpdateListener {
            pinFraction = it.animatedValue as Float
            invalidate()
        }
        modeAnimator.addUpdateListener {
            modeFraction = it.animatedValue as Float
            invalidate()
        }

        // Maps index i to digit i + 1, so the first three rows read 1 to 9.
        for (i in 0..8) {
            keys[i].text = "${i + 1}"
            keys[i].value = i + 1
        }

        // mutate() gives this drawable its own state, so the color filter applied in draw does not
        // change other users of the same resource; !! throws at construction if the resource
        // cannot be loaded.
        keys[9].drawable = V2Helper.getDrawable(context, R.drawable.check)!!.mutate()
        keys[9].value = -2

        keys[10].text = "0"
        keys[10].value = 0

        keys[11].drawable = V2Helper.getDrawable(context, R.drawable.backspace)!!.mutate()
        keys[11].value = -1

        // Sets the backdrop color used by FullScreenPopUpView.
        backColor = 0xd5000000.toInt()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        run {
            // A single Paint is shared by the title, dots and keys, so the title's typeface and
            // size are switched and then the size is put back to the value onSizeChanged set for
            // key labels.
            paint.strokeWidth = 2 * m1dp
            paint.color = COLOR
            val savedTextSize = paint.textSize

            paint.typeface = Typefaces.getTypefase(true)
            paint.textSize = 32 * m1dp

            // At modeFraction 1 the baseline sits at 42 dp plus PADDING minus 10 dp; at 0 it is
            // -10 dp, above the top edge, so the title scrolls away with the keypad.
            canvas.drawText(
                title,
                (width - paint.measureText(title)) / 2,
                (42 * m1dp + PADDING) * modeFraction - 10 * m1dp,
                paint
            )
            paint.typeface =
                Typefaces.getTypefase(true, 1)
            paint.textSize = savedTextSize

            // Moves the dot row from centerYvalues toward the vertical middle of the view as
            // modeFraction goes from 1 to 0.
            val y = centerYvalues + (height / 2 - centerYvalues) * (1 - modeFraction)

            val pinColor = if (pinError) COLOR_ERROR else COLOR_ACCENT

            // Each band of pinFraction (below 1, 2, 3, 4, then at least 4) draws the dots below
            // the band filled, the dot at the band partly filled, and the rest as outlines.
            if (pinFraction < 1) {
                paint.color = COLOR_VALUE
                paint.style = Paint.Style.STROKE
                // The four dot centres sit at centerX ± (R + M/2) and ± (3R + 1.5M), so
                // neighbouring centres are 2R + M apart with R = RADIUS_VALUE and M =
                // MARGIN_HORIZONVAL_VALUE.
                canvas.drawCircle(
                    centerX - RADIUS_VALUE * 3 - MARGIN_HORIZONVAL_VALUE * 1.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
                if (pinFraction > 0) {
                    paint.color = pinColor
                    paint.style = Paint.Style.FILL_AND_STROKE
                    canvas.drawCircle(
                        centerX - RADIUS_VALUE * 3 - MARGIN_HORIZONVAL_VALUE * 1.5f,
                        y,
                        RADIUS_VALUE * pinFraction,
                        paint
                    )
                }

                paint.color = COLOR_VALUE
                paint.style = Paint.Style.STROKE
                canvas.drawCircle(
                    centerX - RADIUS_VALUE - MARGIN_HORIZONVAL_VALUE * 0.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
                canvas.drawCircle(
                    centerX + RADIUS_VALUE + MARGIN_HORIZONVAL_VALUE * 0.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
                canvas.drawCircle(
                    centerX + RADIUS_VALUE * 3 + MARGIN_HORIZONVAL_VALUE * 1.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )

            } else if (pinFraction < 2) {
                paint.color = pinColor
                paint.style = Paint.Style.FILL_AND_STROKE
                canvas.drawCircle(
                    centerX - RADIUS_VALUE * 3 - MARGIN_HORIZONVAL_VALUE * 1.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
                paint.color = COLOR_VALUE
                paint.style = Paint.Style.STROKE
                canvas.drawCircle(
                    centerX - RADIUS_VALUE - MARGIN_HORIZONVAL_VALUE * 0.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )

                // Draws the partial dot only after the outline, so the growing fill lies on top of
                // the ring.
                if (pinFraction > 1) {
                    paint.color = pinColor
                    paint.style = Paint.Style.FILL_AND_STROKE
                    canvas.drawCircle(
                        centerX - RADIUS_VALUE - MARGIN_HORIZONVAL_VALUE * 0.5f,
                        y,
                        RADIUS_VALUE * (pinFraction - 1),
                        paint
                    )
                }

                paint.color = COLOR_VALUE
                paint.style = Paint.Style.STROKE
                canvas.drawCircle(
                    centerX + RADIUS_VALUE + MARGIN_HORIZONVAL_VALUE * 0.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
                canvas.drawCircle(
                    centerX + RADIUS_VALUE * 3 + MARGIN_HORIZONVAL_VALUE * 1.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
            } else if (pinFraction < 3) {
                paint.color = pinColor
                paint.style = Paint.Style.FILL_AND_STROKE
                canvas.drawCircle(
                    centerX - RADIUS_VALUE * 3 - MARGIN_HORIZONVAL_VALUE * 1.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
                canvas.drawCircle(
                    centerX - RADIUS_VALUE - MARGIN_HORIZONVAL_VALUE * 0.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
                paint.color = COLOR_VALUE
                paint.style = Paint.Style.STROKE
                canvas.drawCircle(
                    centerX + RADIUS_VALUE + MARGIN_HORIZONVAL_VALUE * 0.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )

                if (pinFraction > 2) {
                    paint.color = pinColor
                    paint.style = Paint.Style.FILL_AND_STROKE
                    canvas.drawCircle(
                        centerX + RADIUS_VALUE + MARGIN_HORIZONVAL_VALUE * 0.5f,
                        y,
                        RADIUS_VALUE * (pinFraction - 2),
                        paint
                    )
                }

                paint.color = COLOR_VALUE
                paint.style = Paint.Style.STROKE
                canvas.drawCircle(
                    centerX + RADIUS_VALUE * 3 + MARGIN_HORIZONVAL_VALUE * 1.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
            } else if (pinFraction < 4) {
                paint.color = pinColor
                paint.style = Paint.Style.FILL_AND_STROKE
                canvas.drawCircle(
                    centerX - RADIUS_VALUE * 3 - MARGIN_HORIZONVAL_VALUE * 1.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
                canvas.drawCircle(
                    centerX - RADIUS_VALUE - MARGIN_HORIZONVAL_VALUE * 0.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
                canvas.drawCircle(
                    centerX + RADIUS_VALUE + MARGIN_HORIZONVAL_VALUE * 0.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
                paint.color = COLOR_VALUE
                paint.style = Paint.Style.STROKE
                canvas.drawCircle(
                    centerX + RADIUS_VALUE * 3 + MARGIN_HORIZONVAL_VALUE * 1.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )

                if (pinFraction > 3) {
                    paint.color = pinColor
                    paint.style = Paint.Style.FILL_AND_STROKE
                    canvas.drawCircle(
                        centerX + RADIUS_VALUE * 3 + MARGIN_HORIZONVAL_VALUE * 1.5f,
                        y,
                        RADIUS_VALUE * (pinFraction - 3),
                        paint
                    )
                }

                paint.color = COLOR_VALUE
                paint.style = Paint.Style.STROKE
            } else {
                // At 4 or more, which includes the top of each pulse cycle, all four dots are
                // filled.
                paint.color = pinColor
                paint.style = Paint.Style.FILL_AND_STROKE
                canvas.drawCircle(
                    centerX - RADIUS_VALUE * 3 - MARGIN_HORIZONVAL_VALUE * 1.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
                canvas.drawCircle(
                    centerX - RADIUS_VALUE - MARGIN_HORIZONVAL_VALUE * 0.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
                canvas.drawCircle(
                    centerX + RADIUS_VALUE + MARGIN_HORIZONVAL_VALUE * 0.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
                canvas.drawCircle(
                    centerX + RADIUS_VALUE * 3 + MARGIN_HORIZONVAL_VALUE * 1.5f,
                    y,
                    RADIUS_VALUE,
                    paint
                )
            }

            // Skipped at 0 because yKeys would then be a full height below centerYkeys,
            // off-screen.
            if (modeFraction > 0) {
                // Keypad is laid out as 4 rows of 3 keys centred around centerX / yKeys
                val yKeys = centerYkeys + height * (1 - modeFraction)
                paint.style = Paint.Style.FILL
                // Spacing between key centres: one key diameter plus the margin in each direction.
                val w = RADIUS_KEY * 2 + MARGIN_HORIZONVAL_KEY
                val h = RADIUS_KEY * 2 + MARGIN_VERTICAL_KEY
                val startX = centerX - w
                // Starts 1.5 row heights above yKeys, so the four rows sit at -1.5h, -0.5h, +0.5h
                // and +1.5h around it.
                var startY = yKeys - h - h / 2

                var k = 0
                for (y in 0..3) {
                    var x = startX
                    for (z in 0..2) {
                        if (k < keys.size) {
                            val key = keys[k]
                            if (key.value != null) {
                                paint.color = COLOR_BACK
                                // The hit area used by onTouchEvent is the square around the
                                // circle and is updated on every frame.
                                key.rectF.set(
                                    x - RADIUS_KEY,
                                    startY - RADIUS_KEY,
                                    x + RADIUS_KEY,
                                    startY + RADIUS_KEY
                                )
                                canvas.drawCircle(
                                    x,
                                    startY,
                                    RADIUS_KEY,
                                    paint
                                )

                                if (key.focusFraction > 0) {
                                    // The highlight alpha scales with focusFraction; during a
                                    // click flash focusFraction reaches 2, so alpha 0x4e (78)
                                    // doubles to 156 for a brighter pulse.
                                    paint.color = Color.argb(
                                        (Color.alpha(COLOR_FOCUS) * key.focusFraction).toInt(),
                                        Color.red(COLOR_FOCUS),
                                        Color.green(COLOR_FOCUS),
                                        Color.blue(COLOR_FOCUS)
                                    )
                                    canvas.drawCircle(
                                        x,
                                        startY,
                                        RADIUS_KEY,
                                        paint
                                    )
                                }

                                paint.color = COLOR
                                if (key.drawable != null) {
                                    key.drawable?.let {
                                        // SRC_ATOP keeps the icon's shape but paints it entirely
                                        // in COLOR.
                                        it.setColorFilter(
                                            paint.color,
                                            PorterDuff.Mode.SRC_ATOP
                                        )
                                        it.setBounds(
                                            ((x - keyTextHeight / 2).toInt()),
                                            ((startY - keyTextHeight / 2).toInt()),
                                            ((x + keyTextHeight / 2).toInt()),
                                            ((startY + keyTextHeight / 2).toInt())
                                        )
                                        it.draw(canvas)
                                    }
                                } else if (key.text != null) {
                                    key.text?.let {
                                        // Adding half the glyph height to the baseline centres the
                                        // digit vertically on the key circle.
                                        canvas.drawText(
                                            it,
                                            (x - paint.measureText(it) / 2),
                                            (startY + keyTextHeight / 2),
                                            paint
                                        )
                                    }
                                }
                            }
                            x += w
                            k++
                        }
                    }
                    startY += h
                }
            }
        }
    }

    /**
     * Once the popup is fully open and MethodSelector reports isRemote, focus goes to index 4, the
     * centre "5" key.
     */
    override fun onOpenFraction(fraction: Float) {
        if (fraction == 1.0f) {
            if (MethodSelector.getInstance().isRemote) {
                focusedKey = 4
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // These values, centerX included, are recomputed only when the width or height changes.
        if (h != oldh || w != oldw) {
            // Example with h = 1080 at 1 px per dp: usefulH 1048, smallH 262, bigH 786,
            // RADIUS_VALUE 32.75, RADIUS_KEY 78.6, centerYvalues ≈ 174.7, centerYkeys 655.
            val usefulH = h - 2 * PADDING
            val smallH = usefulH / 6 * 1.5f
            val bigH = usefulH - smallH
            centerX = (w) / 2f
            RADIUS_VALUE = (smallH / 8)
            RADIUS_KEY = (bigH / 10)
            centerYvalues = smallH / 2 + smallH / 6
            centerYkeys = bigH / 2 + smallH

            paint.typeface =
                Typefaces.getTypefase(true, 1)
            // Key labels are drawn at a text size equal to the key radius, and the measured "0"
            // height becomes keyTextHeight.
            paint.textSize = RADIUS_KEY
            val rect = Rect()
            paint.getTextBounds("0", 0, 1, rect)
            keyTextHeight = rect.height().toFloat()
        }
        invalidate()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Navigation and clicks only work while the keypad is fully shown; during the slide and
        // while waiting, only the error reset below applies.
        if (modeFraction == 1.0f) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    if (focusedKey >= 0 && focusedKey < keys.size) {
                        keys[focusedKey].onClick()
                        // Once four digits are entered, focus jumps to index 9, the check key, so
                        // the next press submits.
                        if (pin.length == 4) {
                            focusedKey = 9
                        }
                        return true
                    }
                }

                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Moves up one row (index - 3). From the top row, i becomes -9 and the target
                    // wraps to the bottom row, e.g. index 1 ("2") goes to 10 ("0"). Because init
                    // gives every key a value, the first candidate is taken.
                    var i = 3
                    if (focusedKey - i < 0) {
                        i = -(keys.size - i)
                    }
                    while (focusedKey - i >= 0) {
                        if (keys[focusedKey - i].value != null) {
                            focusedKey -= i
                            return true
                        }
                        i += 3
                    }
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Moves down one row (index + 3), wrapping from the bottom row to the top: at
                    // index 10, i becomes -9, giving index 1.
                    var i = 3
                    if (focusedKey + i >= keys.size) {
                        i = -(keys.size - i)
                    }
                    while (focusedKey + i < keys.size) {
                        if (keys[focusedKey + i].value != null) {
                            focusedKey += i
                            return true
                        }
                        i += 3
                        if (focusedKey + i >= keys.size) {
                            i = -(keys.size - i)
                        }
                    }
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Steps through indexes rather than columns, so left from 3 ("4") lands on 2
                    // ("3") at the end of the row above; at index 0 nothing moves and the event
                    // falls through to super.
                    var i = 1
                    while (focusedKey - i >= 0) {
                        if (keys[focusedKey - i].value != null) {
                            focusedKey -= i
                            return true
                        }
                        i++
                    }
                }

                KeyEvent.KEYCODE_ENTER -> {
                    if (focusedKey >= 0 && focusedKey < keys.size) {
                        keys[focusedKey].onClick()
                        if (pin.length == 4) focusedKey = 9
                        return true
                    }
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Steps forward by index, so from no focus (-1) it lands on 0; at index 11
                    // nothing moves.
                    var i = 1
                    while (focusedKey + i < keys.size) {
                        if (keys[focusedKey + i].value != null) {
                            focusedKey += i
                            return true
                        }
                        i++
                    }
                }
            }
        } else {
            // After setError, the next key release of any key clears the error, shows the keypad
            // again and empties the pin so entry can start over.
            if (pinError) {
                pinError = false
                enterMode = true
                pin = ""
                if (MethodSelector.getInstance().isRemote) {
                    focusedKey = 4
                }
                return true
            }
        }
        // Reached when a key was not handled above, e.g. Back or a move at the edge of the pad.
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Only swaps the title and the mode flag; the stored first entry (pinNew) and the current pin
     * are left as they are.
     */
    fun setNewPin(isSetMode: Boolean) {
        title = context.getString(
            if (isSetMode) R.string.set_pin
            else R.string.check_pin
        )
        modeSetPin = isSetMode
        invalidate()
    }

    /** [setNewPin] under the name the K3 devices form calls it by. */
    fun setEnterNew(isSetMode: Boolean) = setNewPin(isSetMode)

    /** One callback for a new PIN and for a PIN to check, as the K3 devices form takes them. */
    fun setOnPin(onPin: (String) -> Unit) {
        // Both callbacks forward to the same lambda, and this replaces any listener set earlier.
        listener = object : Listener {
            override fun checkPinCode(pin: String) = onPin(pin)
            override fun setPinCode(pin: String) = onPin(pin)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Outside full entry mode every touch is consumed and ignored.
        if (modeFraction == 1.0f) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchedY = event.y
                    touchedX = event.x
                    touchedKey = -1
                    // A press left of the first column or right of the third closes the popup,
                    // using the rectF values from the last draw.
                    if (touchedX < keys[0].rectF.left || touchedX > keys[2].rectF.right) {
                        onClose()
                        return true
                    }

                    for (i in keys.indices) {
                        if (keys[i].rectF.contains(touchedX, touchedY)) {
                            touchedKey = i
                            // Touch highlights the key through its own focused flag, leaving
                            // focusedKey and the D-pad focus unchanged.
                            keys[touchedKey].focused = true
                            return true
                        }
                    }
                    return true
                }

                MotionEvent.ACTION_UP -> {
                    if (touchedKey >= 0) {
                        keys[touchedKey].focused = false
                        // Counts as a click only if the finger moved less than the system touch
                        // slop on both axes since ACTION_DOWN.
                        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
                        if (abs(touchedX - event.x) < touchSlop && abs(touchedY - event.y) < touchSlop) {
                            keys[touchedKey].onClick()
                        }
                    }
                }
            }
        }
        // Returning true claims every gesture, so nothing underneath the popup receives touches.
        return true
    }

    fun close(res: Boolean = false, str: String = "") {
        // Cancelling first stops the endlessly repeating pulse from running after the popup
        // closes.
        pinAnimator.cancel()
        onClose()
    }

    fun setError(s: String?) {
        // Turns the dots to the error color and stops the pulse; the view stays in waiting mode
        // until the next key release resets it in onKeyUp.
        pinError = true
    }

    /**
     * checkPinCode receives a single entry in check mode; setPinCode receives the PIN after two
     * matching entries in set mode.
     */
    interface Listener {
        fun checkPinCode(pin: String)
        fun setPinCode(pin: String)
    }

    interface ResultListener {
        fun onFalse()
        fun onTrue()
    }

    /**
     * Inner class so its setters can invalidate the view and its onClick can change pin, title and
     * focus.
     */
    inner class Key {
        val focusAnimator = ValueAnimator()
        var focused = false
            set(value) {
                if (field != value) {
                    field = value
                    focusAnimator.cancel()
                    focusAnimator.setFloatValues(
                        focusFraction,
                        if (field) 1.0f else 0.0f
                    )
                    // Fades in over 255 ms and out over 195 ms, starting from the current fraction
                    // so quick focus changes do not jump.
                    focusAnimator.duration = if (field) 255 else 195
                    focusAnimator.start()
                }
            }
        /**
         * 0 is no highlight and 1 is focused; onClick briefly drives it to 2.
         */
        var focusFraction = 0.0f
            set(value) {
                if (field != value) {
                    field = value
                    invalidate()
                }
            }

        var text: String? = null
        var drawable: Drawable? = null
        /**
         * Non-negative values are digits, -1 is backspace, -2 is the check key; null disables the
         * key in draw and navigation.
         */
        var value: Int? = null
        var rectF = RectF()

        init {
            focusAnimator.addUpdateListener {
                focusFraction = it.animatedValue as Float
            }
        }

        fun onClick() {
            // A key with no value returns here through the elvis branch, so it neither edits the
            // pin nor flashes.
            value?.let { value ->
                if (value < 0) {
                    // -1 is the backspace key, -2 confirms the entered pin
                    if (value == -1) {
                        if (pin.isNotEmpty()) {
                            pin = pin.removeRange(pin.length - 1, pin.length)
                        }
                    } else if (value == -2) {
                        // Checking with fewer than four digits returns from onClick, so the key
                        // does not even flash.
                        if (pin.length < 4) {
                            return
                        }
                        // Set mode runs in two passes: the first confirm stores pinNew and asks
                        // again; a matching second entry is sent to the listener, and a mismatch
                        // starts the sequence over with the first title.
                        if (modeSetPin) {
                            if (pinNew == null) {
                                pinNew = pin
                                pin = ""
                                title = context.getString(R.string.set_pin_2)
                                if (MethodSelector.getInstance().isRemote) {
                                    focusedKey = 4
                                }
                            } else if (pin == pinNew) {
                                enterMode = false
                                // !! throws if no listener was attached in set mode, while check
                                // mode below skips the call instead.
                                listener!!.setPinCode(pin)
                            } else {
                                pinNew = null
                                pin = ""
                                title = context.getString(R.string.set_pin)
                                if (MethodSelector.getInstance().isRemote) {
                                    focusedKey = 4
                                }
                            }
                        } else {
                            enterMode = false
                            listener?.checkPinCode(pin)
                        }

                    }
                } else {
                    // A fifth digit is ignored, so pin length stays between 0 and 4.
                    if (pin.length < 4) {
                        pin += value.toString()
                    }
                }
            } ?: return

            focusAnimator.cancel()
            // Flashes up to 2 and settles back to 1 or 0 depending on whether the key is still
            // focused.
            focusAnimator.setFloatValues(focusFraction, 2.0f, if (focused) 1.0f else 0.0f)
            focusAnimator.duration = 255
            focusAnimator.start()
        }
    }
}
